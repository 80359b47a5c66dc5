/*
 * Calls Game.tick repeatedly until Game.updateCount reaches 100.
 */
package app.anim;

final class UpdateThread extends Thread {
    @Override
    public final void run() {
        
        while ( Game.updateCount < 100) {
            Game.tick();
        }
    }
}
