/*
 * Registers a fixed set of sounds by id and plays them on request. Music entries are streamed
 * through one looping MediaPlayer. Short effects are played through a SoundPool that is filled
 * while the entries are built. The two enable flags gate each path separately.
 */
package app.anim;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import gd.android.display.GameView;

import java.util.Hashtable;

public final class SoundManager {

    /** 读取音频资源缓存 */
    Hashtable entries = new Hashtable();

    /** 背景音乐播放器 */
    MediaPlayer player;

    public boolean musicEnabled = true;
    public boolean effectsEnabled = true;

    /** 管理短效果音 */
    SoundPool pool;

    /** 当前背景音乐标识 */
    int currentId = -1;

    public SoundManager() {

        // Allows up to 10 effect streams at once on the music stream. The pool must exist before
        // any SoundEntry is built, because non-music entries load into it in their constructor.
        pool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);

        // Ids 0 and 1 are music and 6 to 17 are effects. Ids with no entry are ignored by
        // playSound.
        SoundEntry menu = new SoundEntry(this, this, 0, (byte) 0, "Sound/menu.wav");
        entries.put(menu.key, menu);
        SoundEntry scene = new SoundEntry(this, this, 1, (byte) 0, "Sound/sence.mid");
        entries.put(scene.key, scene);
        SoundEntry attackFrame = new SoundEntry(this, this, 12, (byte) 1, "Sound/attack_frame.mp3");
        entries.put(attackFrame.key, attackFrame);
        SoundEntry skillCombo = new SoundEntry(this, this, 6, (byte) 1, "Sound/skill_lianci.wav");
        entries.put(skillCombo.key, skillCombo);
        SoundEntry skillSpin = new SoundEntry(this, this, 7, (byte) 1, "Sound/skill_zhuan.WAV");
        entries.put(skillSpin.key, skillSpin);
        SoundEntry skillYu = new SoundEntry(this, this, 8, (byte) 1, "Sound/skill_yu.wav");
        entries.put(skillYu.key, skillYu);
        SoundEntry skillOther = new SoundEntry(this, this, 9, (byte) 1, "Sound/skill_other.WAV");
        entries.put(skillOther.key, skillOther);
        SoundEntry select = new SoundEntry(this, this, 10, (byte) 1, "Sound/select.wav");
        entries.put(select.key, select);
        SoundEntry confirm = new SoundEntry(this, this, 11, (byte) 1, "Sound/queding.wav");
        entries.put(confirm.key, confirm);
        SoundEntry hurt = new SoundEntry(this, this, 13, (byte) 1, "Sound/hurt.wav");
        entries.put(hurt.key, hurt);
        SoundEntry enemyDefence = new SoundEntry(this, this, 14, (byte) 1, "Sound/enemy_defence.wav");
        entries.put(enemyDefence.key, enemyDefence);
        SoundEntry achievement = new SoundEntry(this, this, 15, (byte) 1, "Sound/chengjiu_tanchu.wav");
        entries.put(achievement.key, achievement);
        SoundEntry error = new SoundEntry(this, this, 16, (byte) 1, "Sound/error.wav");
        entries.put(error.key, error);
        SoundEntry getCoin = new SoundEntry(this, this, 17, (byte) 1, "Sound/get_coin.mp3");
        entries.put(getCoin.key, getCoin);
    }

    /** 关闭背景音乐 */
    public final void disableMusic() {
        // This clears the flag so later playSound calls for music do nothing, whereas stopMusic
        // leaves music able to restart.
        musicEnabled = false;
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * 播放音频
     *
     * @param id 音频标记
     */
    public final void playSound(int id) {

        final String key = String.valueOf(id);

        if (entries.containsKey(key)) {

            final SoundEntry entry = (SoundEntry) entries.get(key);

            // 背景音乐: 重新创建播放器并循环播放
            if (entry.kind == 0) {
                // The old player is stopped and released before a new one is made, so at most one
                // MediaPlayer is held. Asking for music again restarts it from the beginning.
                if (musicEnabled) {
                    if (player != null) {
                        player.stop();
                        player.release();
                        player = null;
                    }
                    player = new MediaPlayer();
                    // currentId is recorded before loading, so it is set even when opening or
                    // preparing the asset fails.
                    currentId = entry.soundId;
                    try (final AssetFileDescriptor fileDescriptor = GameView.resources
                                .getAssets().openFd(entry.path)) {
                        player.setDataSource(fileDescriptor.getFileDescriptor(),
                                fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                        // prepare runs synchronously, so the file is ready when start is called.
                        // Any failure is swallowed and leaves music silent.
                        player.prepare();
                        player.setLooping(true);
                        player.start();
                    } catch (Exception e) {
                    }
                }
            }
            // 只播放
            else if (effectsEnabled) {
                // Both channels play at full volume with priority 0, no loop and normal rate. An
                // entry whose load failed passes its leftover pool id unchanged.
                pool.play(entry.poolSoundId, 1, 1, 0, 0, 1);
            }
        }
    }

    /**
     * Releases the current player but keeps musicEnabled, so the next music request starts
     * playback again.
     */
    public final void stopMusic() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }


}
