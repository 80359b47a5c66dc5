/*
 * Switches scenes in the background: unloads the image groups chosen by Game.unloadStage, loads
 * those chosen by Game.loadStage, then calls Game.markInitDone. Stage values other than 0 to 2
 * skip that half.
 */
package app.anim;

final class InitThread extends Thread {
    @Override
    public final void run() {
        //unload old scene
        switch (Game.unloadStage) {
            case 0: {
                SceneController.unloadMenuImages();
                break;
            }
            case 1: {
                SceneController.unloadGroupsB();
                break;
            }
            case 2: {
                SceneController.unloadGroupsC();
                break;
            }
        }
        
        
        switch (Game.loadStage) {
            case 0: {
                SceneController.loadMenuImages();
                break;
            }
            case 1: {
                SceneController.loadGroupsB();
                break;
            }
            case 2: {
                SceneController.loadGroupsC();
                break;
            }
        }
        
        // Called last so the done signal comes only after loading has finished.
        Game.markInitDone();
    }
}
