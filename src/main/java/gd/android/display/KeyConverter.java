package gd.android.display;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import gd.android.activity.GameActivity;

public final class KeyConverter {
    KeyCharacterMap keyMap;

    public KeyConverter(int deviceId) {
        this.keyMap = KeyCharacterMap.load(deviceId);
    }

    public final int convertKey(int keyCode, KeyEvent event) {
        int converted = keyCode;
        event.getFlags();
        if (keyCode == 82) {
            converted = -111;
        } else if (keyCode != 28 && keyCode != 67) {
            int eventKeyCode = event.getKeyCode();
            int metaState = event.getMetaState();
            int mapped = this.keyMap.get(eventKeyCode, metaState);
            boolean isClear = keyCode == 28;
            boolean isBack = keyCode == 4;
            boolean isMenu = keyCode == 82;
            byte direction;
            switch(keyCode) {
                case 19:
                    direction = 1;
                    break;
                case 20:
                    direction = 6;
                    break;
                case 21:
                    direction = 2;
                    break;
                case 22:
                    direction = 5;
                    break;
                case 23:
                    direction = 8;
                    break;
                default:
                    direction = 0;
            }

            boolean isDirection = direction != 0;
            boolean isVolumeUp = keyCode == 24;
            boolean isVolumeDown = keyCode == 25;
            boolean isHome = keyCode == 3;
            // Special keys without a character mapping get game codes; other unmapped keys keep their code
            if (mapped == 0 && (isHome || isDirection || isClear || isBack || isMenu || isVolumeUp || isVolumeDown)) {
                if (isVolumeUp) {
                    GameActivity.audioManager.adjustStreamVolume(3, 1, 1);
                    converted = -13;
                } else if (isVolumeDown) {
                    GameActivity.audioManager.adjustStreamVolume(3, -1, 1);
                    converted = -14;
                } else if (isBack) {
                    converted = 32768;
                } else if (isHome) {
                    converted = 2097152;
                } else if (isMenu) {
                    converted = 1048576;
                }
            } else {
                converted = mapped;
            }
        } else {
            converted = -8;
        }

        return converted;
    }
}
