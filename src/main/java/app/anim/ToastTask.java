/*
 * Shows Game.toastText as a short Android toast on the game activity and keeps it in Game.toast.
 */
package app.anim;

import android.widget.Toast;

import gd.android.activity.GameActivity;

final class ToastTask implements Runnable {
    @Override
    public final void run() {
        Game.toast = Toast.makeText(GameActivity.instance, Game.toastText, Toast.LENGTH_SHORT);
        Game.toast.show();
    }
}
