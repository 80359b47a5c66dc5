package gd.android.activity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

class GameActivityClosure extends ResultReceiver {
    protected GameActivityClosure() {
        super((Parcel) null);
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }
}
