/*
 * Describes one registered sound: its numeric id, its kind, its asset path and the string key used
 * for lookup. Kind 0 marks music, which is opened later by SoundManager, so it gets poolSoundId
 * -1. Any other kind is loaded into the manager's SoundPool right away. If that load throws,
 * poolSoundId keeps its default of 0.
 */
package app.anim;

import android.content.res.AssetFileDescriptor;

import gd.android.display.GameView;

public final class SoundEntry {
    final SoundManager owner;
    public int soundId;
    public byte kind;

    /** 音频文件路径 */
    public String path;

    /** 唯一标识 */
    public String key;

    /** 音效池中的音频ID */
    public int poolSoundId;

    public SoundEntry(SoundManager owner, SoundManager manager, int id, byte type, String resName) {

        this.owner = owner;
        soundId = id;
        kind = type;
        path = resName;
        // The key is the decimal id, which matches the String.valueOf lookup in
        // SoundManager.playSound.
        key = String.valueOf(soundId);

        if (type == 0) {
            poolSoundId = -1;
        } else {
            try (final AssetFileDescriptor fileDescriptor = GameView.resources
                        .getAssets().openFd(path)) {
                poolSoundId = manager.pool.load(fileDescriptor, 1);
            } catch (Exception e) {
            }
        }

    }
}
