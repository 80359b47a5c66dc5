package gd.android.activity;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Result receiver built with no handler; onReceiveResult is empty, so any result sent to it has no
 * effect.
 */
class GameActivityClosure extends ResultReceiver {
    protected GameActivityClosure() {
        super((android.os.Handler) null);
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }
}
