/*
 * Turns an Android key code into the integer code that game screens receive. Menu, clear and
 * delete get fixed negative codes. Other keys take the character from the device's key map. Keys
 * with no character that are back, home or volume map to fixed codes, and volume keys also change
 * the music volume. Directional keys with no character keep their Android code, while any other
 * key with no character becomes 0.
 */
package gd.android.display;

import android.media.AudioManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import gd.android.activity.GameActivity;

public final class KeyConverter {
    KeyCharacterMap keyMap;

    /**
     * Loads the character map of the device that sent the first key event. GameView builds one
     * converter and reuses it for later events, including events from other devices.
     */
    public KeyConverter(int deviceId) {
        this.keyMap = KeyCharacterMap.load(deviceId);
    }

    public final int convertKey(int keyCode, KeyEvent event) {
        int converted = keyCode;
        // Menu is settled here, before the key map is read.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            converted = -111;
        } else if (keyCode != KeyEvent.KEYCODE_CLEAR && keyCode != KeyEvent.KEYCODE_DEL) {
            // The character for the key with the current meta state applied, such as 97 for 'a'
            // and 65 with shift; 0 when the key produces no character.
            int mapped = this.keyMap.get(event.getKeyCode(), event.getMetaState());
            boolean isClear = keyCode == KeyEvent.KEYCODE_CLEAR;
            boolean isBack = keyCode == KeyEvent.KEYCODE_BACK;
            boolean isMenu = keyCode == KeyEvent.KEYCODE_MENU;
            byte direction;
            // These values are only tested against 0, so any directional key or the center key
            // counts as a direction.
            switch(keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    direction = 1;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    direction = 6;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    direction = 2;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    direction = 5;
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    direction = 8;
                    break;
                default:
                    direction = 0;
            }

            boolean isDirection = direction != 0;
            boolean isVolumeUp = keyCode == KeyEvent.KEYCODE_VOLUME_UP;
            boolean isVolumeDown = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
            boolean isHome = keyCode == KeyEvent.KEYCODE_HOME;
            // Special keys without a character mapping get game codes; other unmapped keys keep their code
            if (mapped == 0 && (isHome || isDirection || isClear || isBack || isMenu || isVolumeUp || isVolumeDown)) {
                // Volume keys change the music stream volume with the system volume UI shown, and
                // are still passed on as -13 and -14.
                if (isVolumeUp) {
                    GameActivity.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    converted = -13;
                } else if (isVolumeDown) {
                    GameActivity.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    converted = -14;
                } else if (isBack) {
                    converted = 32768;
                } else if (isHome) {
                    converted = 2097152;
                } else if (isMenu) {
                    converted = 1048576;
                }
            } else {
                // A key with a character gets that character, e.g. 97 for 'a'. A key outside the
                // special set that has no character gets 0 here.
                converted = mapped;
            }
        } else {
            // Clear and delete both become -8.
            converted = -8;
        }

        return converted;
    }
}
