/*
 * Calls Game.loadStep repeatedly until Game.loadCount reaches 100; any exception ends loading
 * early.
 */
package app.anim;

final class LoadThread extends Thread {

    @Override
    public final void run() {
        try {
            while ( Game.loadCount < 100 ) {
                Game.loadStep();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
