package gd.android.activity;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Same shape as GameActivityClosure: no handler, and an empty onReceiveResult that ignores every
 * result.
 */
class GameActivityClosure2 extends ResultReceiver {
    protected GameActivityClosure2() {
        super((android.os.Handler) null);
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }
}
