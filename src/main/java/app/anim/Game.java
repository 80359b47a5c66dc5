/*
 * Runs the whole game on one screen object. The constructor loads fixed UI images and saved
 * records, then starts an init thread in intro mode. Each tick merges held touch and one-shot
 * touch keys into KeyInput, runs the update for the current mode, and repaints, all under lock; it
 * then sleeps out the rest of tickMs. enterStage moves play through loading: a load thread calls
 * loadStep until loadCount reaches 100, and play starts once initDone is also set. All state is
 * static and shared by the update thread and the UI thread's key, touch and paint callbacks.
 */
package app.anim;

import android.os.Build;
import android.os.VibrationEffect;
import android.view.KeyEvent;
import android.widget.Toast;

import gd.a.record.GameRecords;
import gd.a.record.RecordStore;
import gd.android.activity.GameActivity;
import gd.android.asset.AssetStreams;
import gd.android.display.Graphics;
import gd.android.display.Displayable;
import gd.android.display.Picture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

// 游戏主画布：主循环、按键与触摸、绘制、关卡、存档
public final class Game extends Displayable {
    // 画面流程
    static final int MODE_INTRO = 0;
    static final int MODE_MENU = 1;
    static final int MODE_LOADING = 3;
    static final int MODE_PLAY = 4;
    static final int MODE_SELECT = 5;
    /**
     * Holds one of the MODE_ constants; update, paint and every touch handler branch on it.
     */
    static int mode;
    static boolean paused;
    /**
     * Key and touch callbacks on the UI thread and the body of tick all synchronize on this
     * object, so input bits never change halfway through a frame's update.
     */
    static final Object lock = new Object();
    static UpdateThread updater;
    static boolean initDone;
    /**
     * Key bits held down by an on-screen direction button. tick ORs them into the raw keys each
     * frame, and they are cleared on release or when pausing.
     */
    static int touchMask;
    /**
     * Mask of the last on-screen direction pressed, starting at 8. The run button replays it as a
     * one-tick press and later holds it.
     */
    static int runDir = 8;
    /**
     * Countdown started by the run button. When tick brings it to zero, touchMask becomes runDir,
     * so the direction stays held after the tapped press.
     */
    static int runTicks;
    /**
     * Index of the menu or pause item under the finger at press time, or -1. A release only
     * confirms the item when it lands in the same item's rectangle.
     */
    static int pressedItem = -1;
    /**
     * Counts ticks while the stage is lost. stageFailed runs once this goes past 30, which is 31
     * ticks, or about 2.2 seconds at a 70 ms tick.
     */
    static int failTicks;

    // 线程与进度
    public static int updateCount;
    /**
     * Loading progress from 0 to 100. Each loadStep adds 5, and update switches to play once it
     * reaches 100 and initDone is set.
     */
    public static int loadCount;
    public static int progress;
    public static int loadStage;
    public static int unloadStage;
    /**
     * Target length of one frame in milliseconds. tick sleeps whatever is left of it, and it
     * converts shake durations into ticks.
     */
    public static long tickMs = 70L;
    public static long transitionTime;
    public static int frameCounter;
    public static int sceneTicks;
    /**
     * Milliseconds per tick used only to turn stageTicks into seconds for challenge records.
     */
    public static int tempo = 70;
    /**
     * Frame length used by setTint to work out how much alpha changes per tick.
     */
    public static int frameTime = 70;
    public static int stageTicks;

    // 关卡与进度
    public static int stage;
    /**
     * Levels 0 to 8 are story stages and also set stage. Levels from 9 up are challenges, and
     * level minus 9 indexes the challenge record arrays.
     */
    public static int level;
    public static int saveSlot;
    public static boolean continueAvailable;
    public static boolean hardMode;
    public static int gameMode;
    public static byte screenId;
    /**
     * startChallenge treats the value 1 as hard mode.
     */
    public static int selectedDifficulty;
    public static Object pendingStage;

    // 记录
    public static int[] challengeWins = new int[7];
    /**
     * Each challenge array has seven entries indexed by level minus 9. loadRecords reads all six
     * arrays interleaved per challenge from one record.
     */
    public static int[] challengeBestCombos = new int[7];
    public static int[] challengeComboHits = new int[7];
    public static int[] challengeDeathCounts = new int[7];
    public static int[] challengeSeconds = new int[7];
    public static int[] challengeHardModes = new int[7];
    public static int deathCount;
    public static int killCount;
    public static int challengeGameOvers;
    public static int damageTaken;
    public static int totalDamage;
    public static int bestCombo;
    public static int stageBestCombo;
    public static int runBestCombo;
    public static int recordCombo;
    public static int totalComboHits;
    public static int stageComboHits;
    public static int runComboHits;

    // 商店
    public static int coins;
    /**
     * Shop purchases, which refreshStats applies: owned0 grants every tool, owned1 raises health
     * regen to 5, owned2 raises energy regen to 3, owned3 adds 20 to the player's counter 8, and
     * owned4 and owned5 raise counters 5 and 7 to 1500. saveState and loadRecords store them in
     * this order.
     */
    public static boolean owned0;
    public static boolean owned1;
    public static boolean owned2;
    public static boolean owned3;
    public static boolean owned4;
    public static boolean owned5;
    public static boolean bonusFlagA;
    /**
     * One entry per skill button. A true entry caps that skill's duration at 40 in refreshStats.
     */
    public static boolean[] ownedTools = new boolean[4];
    public static int potionCount;
    public static int elixirCount;
    public static boolean shopOpen;
    public static boolean achievementsOpen;

    // 界面
    public static boolean showIntro;
    public static boolean showOutro;
    public static boolean hideHud;
    public static boolean hasSelection;
    public static int pressedMenuButton;
    public static int pressedDirButton;
    public static int pressedSkillButton;
    public static int bgR;
    public static int bgG;
    public static int bgB;
    public static Graphics graphics;
    public static Picture mainBuffer;
    public static Picture hudBottom;
    public static Picture helpPicture;
    public static Picture helpPictureAlt;
    public static Picture loadingImage;
    public static Picture dialogBox;
    public static Picture uiBg;
    public static Picture digitFont;
    public static Picture fontNormal;
    public static Picture fontBold;
    public static Picture bubbleA;
    public static Picture bubbleB;
    public static Picture cooldownImage;
    public static Picture[] barImages;
    public static Picture[] bossBarParts;
    public static short[] potionRect;
    public static short[] elixirRect;
    public static short[][] skillButtonRects;
    public static SpriteAnimation[] portraitAnims;
    /**
     * Stays -1 until loadStep reaches 40 and points it at animation 60.
     */
    public static int portraitAnim = -1;
    public static BitmapFont font;
    public static TextRenderer textRenderer;
    public static Toast toast;
    public static String toastText;
    public static SoundManager sound;

    // 技能
    public static int[] skillTimers = new int[4];
    /**
     * Starts all zero. refreshStats fills in {40, 80, 80, 120} on any stage other than 0 while the
     * four values add up to zero, and the stage 0 loadout is restored from SceneController.
     */
    public static int[] skillDurations = new int[4];
    public static boolean skillAllowed = true;
    public static boolean freeSkills;
    public static boolean forceIdle;
    public static boolean showSkillInfo;
    public static boolean invincible;
    public static boolean editorMode;
    public static int energyRegen = 1;
    public static int healthRegen = 2;
    public static int maxHitChain;

    // 场景中的对象
    public static SwordUnit player;
    /**
     * Replaced by createActors with a one-element array holding player. That element is null when
     * the level table has no class 0 row.
     */
    public static SwordUnit[] swords = new SwordUnit[0];
    /**
     * Indexed by each actor's attrs[1]. Background layer rows leave their slot null, so every loop
     * over it checks for null.
     */
    public static Actor[] actors = new Actor[0];
    public static int actorCount;
    /**
     * These index lists are all sized to the level table's row count by createActors, which also
     * zeroes their counts. registerActor and resolveActor then append ids, so no count can pass
     * the row count.
     */
    public static short[] actorIds = new short[0];
    public static int enemyCount;
    public static short[] enemyIds = new short[0];
    public static int propCount;
    public static short[] propIds = new short[0];
    public static int itemCount;
    public static short[] itemIds = new short[0];
    public static int foeCount;
    public static short[] foeIds = new short[0];
    public static int soldierCount;
    public static short[] soldierIds = new short[0];
    public static int allItemCount;
    public static short[] allItemIds = new short[0];
    /**
     * Grows by one element for each WaveController registered. updateStage checks each one every
     * tick for a start.
     */
    static WaveController[] waves = new WaveController[0];
    // 每个类编号: 0 不推进动画 / 2 互相阻挡 / 4 带状态绘制 ; 3 = 导演
    // 12 = Enemy2, 13 = EffectEntity (默认类), 14 = 背景层 (交给 FrameEffect, 不是对象)
    public static final byte[] actorGroups = {2, 2, 2, 0, 0, 2, 0, 0, 0, 0, 0, 0, 2, 0, 0};
    public static final byte[] actorTypes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0};
    /**
     * Rows with this class id are handed to FrameEffect and never create an Actor.
     */
    static final int LAYER_CLASS = 14;
    public static int[] actorStates = new int[0];
    /**
     * Has 71 slots, but loadAnimations fills only the ids requested in loadStep. Slots that were
     * never loaded stay null, and drawIcon checks for that.
     */
    public static SpriteAnimation[] animations = new SpriteAnimation[71];
    // 图标动画的进度: 帧, 帧内计时, 上次推进时的 frameCounter
    static short[][] iconStates = new short[animations.length][3];
    public static final short[] powerTable = {7, 7};
    public static int spriteCount = 100;
    public static short bulletSprite = 9;
    public static short effectLayer = 10;
    public static TileMap map;
    public static int cameraX;
    public static int cameraY;
    /**
     * Camera rectangle in world pixels as left, top, right, bottom, always 600 by 360 wide.
     */
    public static short[] viewRect = new short[4];
    /**
     * Horizontal band kept in view: 10 pixels in from the left camera edge, or the player's x if
     * that is further left, up to 10 pixels in from the right edge, over the full map height.
     */
    public static short[] screenBounds = new short[4];
    public static short[] worldRect = new short[4];
    /**
     * Null while no wave holds the camera. Otherwise lockArea sets it, and its left and right
     * values become the camera's x limits.
     */
    static short[] lockRect;
    /**
     * Shake offset added when mainBuffer is drawn to the screen. It returns to 0 on the last shake
     * tick.
     */
    public static int[] screenOffset = new int[2];
    public static int[] cameraOffset = new int[2];
    static int shakeTicks;
    static int shakePower;
    static int tintDir;
    /**
     * Alpha from 0 to 255 of the full-screen tint colour. paint shifts it into the colour's top
     * byte.
     */
    static int tintAlpha;
    static int tintColor;
    public static WaveController activeWave;

    // 剧情演出
    public static Actor focus;
    public static int claimedScene;
    /**
     * A value of -1 means no scene is playing. updateStage sets it back to -1 once no actor still
     * has a track.
     */
    public static int currentScene = -1;
    public static int sceneTime;
    /**
     * startScene sets this to -1 so that the next updateStage increment makes the scene's first
     * tick 0.
     */
    public static int sceneTick;
    public static int pendingDir = -1;
    /**
     * Indexed as [scene point id][actor id], giving that actor's keyframes packed 9 bytes each by
     * loadScenes, or null when the actor has no track.
     */
    public static byte[][][] sceneKeyFrames = new byte[0][][];

    public Game() {
        // The game size is set to the fixed 600 by 360 canvas before any buffer or image is
        // created, and every clip and fill in this class uses the same numbers.
        GameActivity.gameWidth = 600;
        GameActivity.gameHeight = 360;
        sound = new SoundManager();
        // AnimationData is constructed before loadImages, whose rectangle lookups all go through
        // AnimationData.getRect.
        new AnimationData();
        font = new BitmapFont();
        textRenderer = font;
        mainBuffer = Picture.create(600, 360);
        loadImages();
        Achievements.getInstance().load();
        Achievements.loadButtons();
        // loadRecords ends with refreshStats, and player is still null at this point, so only the
        // flags, regen values and skill durations are applied now.
        loadRecords();
        SceneController.loadFrameInfo("uf");
        // State 0 is the intro. update leaves intro mode when SceneController.updateState returns
        // 1.
        SceneController.pushState(0);
        mode = MODE_INTRO;
        unloadStage = -1;
        loadStage = 0;
        // loadStage 0 with unloadStage -1 is the setup the init thread sees for the first start.
        // enterStage and openChallengeSelect start it again with other values.
        new InitThread().start();
    }

    private static void loadImages() {
        hudBottom = Geometry.loadImage("hudbottom", true);
        loadingImage = Geometry.loadImage("loading", true);
        dialogBox = Geometry.loadImage("dialog", true);
        uiBg = Geometry.loadImage("hud", true);
        digitFont = Geometry.loadImage("digits", true);
        fontNormal = Geometry.loadImage("numbers", true);
        fontBold = Geometry.loadImage("numbersbold", true);
        bubbleA = Geometry.loadImage("bubblea", true);
        bubbleB = Geometry.loadImage("bubbleb", true);
        cooldownImage = Geometry.loadImage("cooldown", true);
        // The three bar images and four boss bar parts are loaded once here and never reloaded per
        // stage.
        barImages = new Picture[] { Geometry.loadImage("bar0", true), Geometry.loadImage("bar1", true), Geometry.loadImage("bar2", true) };
        bossBarParts = new Picture[] { Geometry.loadImage("boss0", true), Geometry.loadImage("boss1", true), Geometry.loadImage("boss2", true), Geometry.loadImage("boss3", true) };
        potionRect = AnimationData.getRect(5, 17);
        elixirRect = AnimationData.getRect(5, 18);
        // Button rectangles come from rect set 5, the same set pressControl uses for the other
        // in-game controls: 9 to 12 are the skill buttons, and 17 and 18 are the potion and elixir
        // slots.
        skillButtonRects = new short[][] { AnimationData.getRect(5, 9), AnimationData.getRect(5, 10), AnimationData.getRect(5, 11), AnimationData.getRect(5, 12) };
    }

    // ---------------------------------------------------------------- 资源

    private static byte[] readAsset(String name) throws IOException {
        // Reads the whole asset in 4 KB chunks until read returns 0 or less, then closes the
        // source stream.
        DataInputStream in = AssetStreams.openAsset(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // 整个资源读入内存，读取者可以放心 read(byte[]) 与 skip
    public static DataInputStream openStream(String name) throws IOException {
        // The stream is backed by a byte array, so skip and read(byte[]) act on the full data and
        // cannot return short results the way an asset stream can.
        return new DataInputStream(new ByteArrayInputStream(readAsset(name)));
    }

    public static DataInputStream openResource(String name) throws IOException {
        return openStream(name);
    }

    // u.bin: 动画偏移表 + 动画, 精灵偏移表 + 精灵; 只载入 ids 指定的动画和它们用到的精灵
    public static void loadAnimations(String name, int[] ids, SpriteAnimation[] anims, Sprite[] sprites) {
        try {
            byte[] data = readAsset(name);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Skips an 8-byte header. The count short and count + 1 offsets follow, so each
            // entry's length is the next offset minus its own.
            in.skip(8);
            int count = in.readShort();
            int[] offsets = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                offsets[i] = in.readInt();
            }
            // Animation data starts after the 8-byte header, the 2-byte count and the offset
            // table. For example, a count of 71 gives 8 + 2 + 4 × 72 = 298.
            int base = 10 + 4 * (count + 1);
            // A bitset with one bit per sprite slot, 64 per long. A 100-slot sprite array needs
            // 100 / 64 + 1 = 2 longs.
            long[] used = new long[sprites.length / 64 + 1];
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                // Ids at or past count and entries of zero length are skipped. An animation loaded
                // earlier is not read again, but it still marks its sprites so they load this
                // time.
                if (id < count && offsets[id + 1] > offsets[id]) {
                    if (anims[id] == null) {
                        anims[id] = SpriteAnimation.readFrom(new DataInputStream(new ByteArrayInputStream(data, base + offsets[id], offsets[id + 1] - offsets[id])));
                    }
                    anims[id].markUsedSprites(used);
                }
            }
            // The last animation offset is the total size of the animation data, so this jumps
            // base to the sprite section.
            base += offsets[count];
            in = new DataInputStream(new ByteArrayInputStream(data, base, data.length - base));
            int spriteTotal = in.readShort();
            int[] spriteOffsets = new int[spriteTotal + 1];
            for (int i = 0; i <= spriteTotal; i++) {
                spriteOffsets[i] = in.readInt();
            }
            // Sprite data starts after the sprite count short and its count + 1 offsets. Only
            // unloaded sprites whose bit is set are read; for example, sprite 70 checks bit 6 of
            // used[1].
            base += 2 + 4 * (spriteTotal + 1);
            for (int i = 0; i < spriteTotal && i < sprites.length; i++) {
                if (sprites[i] == null && (used[i / 64] & 1L << i % 64) != 0L && spriteOffsets[i + 1] > spriteOffsets[i]) {
                    sprites[i] = Sprite.read(new DataInputStream(new ByteArrayInputStream(data, base + spriteOffsets[i], spriteOffsets[i + 1] - spriteOffsets[i])));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static short readShort(byte hi, byte lo) {
        // Joins two bytes big-endian. Masking with 255 stops sign extension, so hi = 1 and lo =
        // (byte) 0xFF give 256 + 255 = 511 and not -1.
        return (short) ((hi & 255) << 8 | lo & 255);
    }

    // ---------------------------------------------------------------- 画面生命周期

    @Override
    protected void onShow() {
        // pause sets updateCount to 100. In that case the old loop is joined before any new one is
        // created, so two loops never tick at once.
        if (updater != null && updateCount >= 100) {
            try {
                updater.join();   // a loop told to stop (pause) ends its last tick before a new one starts
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A new loop starts with updateCount 0. Menu music restarts only for the menu, because
        // play resumes into the pause menu that pause opened.
        if (updater == null || !updater.isAlive()) {
            updateCount = 0;
            updater = new UpdateThread();
            updater.start();
            if (mode == MODE_MENU) {
                sound.playSound(0);
            }
        }
    }

    public void pause() {
        synchronized (lock) {
            // In play mode the pause menu opens on the way out, so returning to the app shows it
            // and does not resume the fight at once.
            if (mode == MODE_PLAY && !paused) {
                openPause();
            }
            sound.stopMusic();
        }
        // This is set outside the lock, and it is the value onShow checks to decide whether to
        // join the old loop.
        updateCount = 100;
    }

    @Override
    protected void paint(Graphics g) {
        // graphics points at the screen for drawing done outside drawScene. drawScene moves it to
        // the buffer, which is why it is set back after the scene is drawn.
        graphics = g;
        g.setClip(0, 0, 600, 360);
        g.setColor(0);
        g.fillRect(0, 0, 600, 360);
        if (mode == MODE_PLAY) {
            drawScene(g);
            // The scene is rendered into mainBuffer and copied at screenOffset, so a shake moves
            // the whole picture while the HUD drawn afterwards stays still.
            g.drawImage(mainBuffer, screenOffset[0], screenOffset[1], 20);
            graphics = g;
            if (tintAlpha > 0) {
                // Full-screen tint with tintAlpha as the alpha byte over the 24-bit tintColor; for
                // example, alpha 128 gives 0x80 in the top byte.
                GameMath.fillRect(g, 0, 0, 600, 360, (tintAlpha << 24) | tintColor);
            }
            SceneController.drawHud(g);
            SceneController.drawSkillPanel(g);
        }
        // SceneController.render runs in every mode, drawing the intro, menu, loading and pause
        // states on top of whatever was drawn above.
        SceneController.render(g);
        if (mode == MODE_MENU) {
            if (shopOpen) {
                SceneController.drawShop(g);
            }
        }
        Achievements.getInstance().updateBanner(g);
        // The clip is reset at the end because HUD and banner drawing may have narrowed it.
        g.setClip(0, 0, 600, 360);
    }

    // ---------------------------------------------------------------- 主循环

    public static void tick() {
        long begin = System.currentTimeMillis();
        synchronized (lock) {
            // Touch bits and one-shot pulse bits are ORed in only for KeyInput.update, and then
            // the physical key bits are restored. A touch therefore never stays in rawKeys after a
            // release.
            int keys = KeyInput.rawKeys;
            KeyInput.rawKeys |= touchMask;
            if (KeyInput.pulseActive) {
                KeyInput.rawKeys |= KeyInput.pulseKeys;
            }
            KeyInput.update();
            KeyInput.rawKeys = keys;
            // A pulse from markInput counts as pressed for exactly one update and is cleared here.
            KeyInput.resetPulse();
            if (runTicks > 0 && --runTicks == 0) {
                // 跑键: 同一方向的第二次按下, 按住直到松开
                touchMask = runDir;
            }
            frameCounter++;
            try {
                // An exception in one frame's update is printed and swallowed, so the loop
                // continues and still repaints.
                update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Displayable.repaint();
        }
        // Sleeps only for what is left of the frame. With tickMs 70 and a 25 ms update it sleeps
        // 45 ms; an update of 70 ms or more does not sleep.
        long wait = tickMs - (System.currentTimeMillis() - begin);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // An interrupt marks the loop as stopped, the same way pause does.
                updateCount = 100;
            }
        }
    }

    private static void update() {
        switch (mode) {
            case MODE_INTRO:
                if (SceneController.updateState() == 1) {
                    toMenu();
                }
                break;
            case MODE_MENU:
                updateMenu();
                break;
            case MODE_LOADING:
                // Both the load thread (loadCount) and the init thread (markInitDone) must finish
                // before play starts.
                if (loadCount >= 100 && initDone) {
                    startPlay();
                }
                break;
            case MODE_SELECT: {
                // The selection state returns 6 to start a challenge and 5 to go back to the menu.
                int change = SceneController.updateState();
                if (change == 6) {
                    startChallenge();
                } else if (change == 5) {
                    toMenu();
                }
                break;
            }
            case MODE_PLAY:
                if (paused) {
                    updatePause();
                } else {
                    updateStage();
                }
                break;
        }
    }

    static void toMenu() {
        // Pops 15 times so any stack depth reached from intro, selection, loading, play or pause
        // is emptied before the menu state is pushed.
        for (int i = 0; i < 15; i++) {
            SceneController.popState();
        }
        mode = MODE_MENU;
        paused = false;
        // Clears held touch directions and all key state, so nothing carries over into the menu.
        touchMask = 0;
        KeyInput.reset();
        SceneController.pushState(1);
        SceneController.resetMenuFlags();
        sound.playSound(0);
    }

    private static void updateMenu() {
        if (shopOpen) {
            // Mask 131072 is the back key here, as in the back variable below. Closing the shop
            // also releases its background, and no other menu input is handled in that frame.
            if (KeyInput.isPressed(131072)) {
                shopOpen = false;
            }
            if (!shopOpen) {
                SceneController.releaseShopBackground();
            }
            return;
        }
        if (achievementsOpen) {
            if (KeyInput.isPressed(131072)) {
                achievementsOpen = false;
            }
            return;
        }
        // While the exit confirmation, about screen or help picture is showing, the menu cursor
        // does not move and back does not open another confirmation.
        boolean dialog = SceneController.showingExitConfirm || SceneController.showingAbout || SceneController.showingHelpPicture;
        boolean ok = KeyInput.isPressed(328192);
        boolean back = KeyInput.isPressed(131072);
        if (!dialog) {
            if (KeyInput.isPressed(65)) {
                // Six menu entries wrap both ways: up from 0 goes to 5, and down from 5 goes to (5
                // + 1) % 6 = 0.
                SceneController.mainMenuIndex = SceneController.mainMenuIndex <= 0 ? 5 : SceneController.mainMenuIndex - 1;
                SceneController.restartMenuHighlight();
                sound.playSound(10);
            } else if (KeyInput.isPressed(4098)) {
                SceneController.mainMenuIndex = (SceneController.mainMenuIndex + 1) % 6;
                SceneController.restartMenuHighlight();
                sound.playSound(10);
            }
        }
        SceneController.updateState();
        // Back, or OK on the last entry (index 5), opens the exit confirmation and does not leave
        // at once.
        if (!dialog && (back || ok && SceneController.mainMenuIndex == 5)) {
            // 退出前先确认
            SceneController.showingExitConfirm = true;
        }
        // dialogOpen follows the exit confirmation, so pointerPressed and pointerReleased send
        // touches to the dialog while it shows.
        SceneController.dialogOpen = SceneController.showingExitConfirm;
    }

    // 主菜单 "再征沙场": 挑战模式, 先选普通或困难
    public static void openChallengeSelect(byte id) {
        // Swaps the top state for selection state 5 and starts the init thread with loadStage 1.
        screenId = id;
        SceneController.popState();
        SceneController.pushState(5);
        mode = MODE_SELECT;
        unloadStage = -1;
        loadStage = 1;
        new InitThread().start();
    }

    private static void startChallenge() {
        int challenge = 0;
        // Picks the first challenge not yet cleared among 0 to 5. With all six cleared the loop
        // stops at 6, so challenge 6 (level 15) is played.
        while (challenge < 6 && Achievements.getInstance().challengeCleared[challenge]) {
            challenge++;
        }
        // resetStage clears hardMode, so it must run before the selected difficulty is applied on
        // the next line.
        resetStage();
        hardMode = selectedDifficulty == 1;
        Achievements.getInstance().hardMode = hardMode;
        SceneController.popState();
        enterStage(9 + challenge);
    }

    // ---------------------------------------------------------------- 关卡

    public static void resetStage() {
        // Clears the per-stage counters and skill cooldowns and sets one life. The run and
        // lifetime totals are kept.
        stageBestCombo = 0;
        stageComboHits = 0;
        stageTicks = 0;
        SwordUnit.newKills = 0;
        SwordUnit.lives = 1;
        SwordUnit.elapsedMs = 0;
        TriggerZone.triggerState = 0;
        failTicks = 0;
        for (int i = 0; i < skillTimers.length; i++) {
            skillTimers[i] = 0;
        }
        hardMode = false;
        Achievements.getInstance().hardMode = false;
    }

    public static void enterStage(int n) {
        level = n;
        // Challenge levels leave stage alone, so story progress is not changed by playing a
        // challenge.
        if (n < 9) {
            stage = n;
        }
        mode = MODE_LOADING;
        paused = false;
        loadCount = 0;
        progress = 0;
        initDone = false;
        SceneController.storyScrollY = 270;
        // Pushes loading state 3 on top of the previous state. startPlay pops it and pushes the
        // play state.
        SceneController.pushState(3);
        sound.stopMusic();
        unloadStage = 0;
        loadStage = 2;
        new InitThread().start();
        // Both threads start together; startPlay waits for the load thread's loadCount and the
        // init thread's initDone.
        new LoadThread().start();
    }

    public static void markInitDone() {
        initDone = true;
    }

    // 载入线程每次做一步, 进度条随之前进
    public static void loadStep() {
        // Story levels use their own map. Challenges cycle maps 1 to 8: level 9 gives 1 + 0 = 1,
        // and level 15 gives 1 + 6 = 7.
        int mapIndex = level < 9 ? level : 1 + (level - 9) % 8;
        // Work happens only at loadCount 0, 20, 40, 60 and 80; the other steps only move the bar.
        // The order matters: the old world is freed before the map loads, actors are built after
        // their animations, and stats and camera need the player created at 60.
        switch (loadCount) {
            case 0:
                unloadWorld();
                break;
            case 20:
                TileMap.sprites = AnimationData.spriteSheets;
                map = TileMap.load(mapIndex);
                TileMap.selectMap();
                break;
            case 40:
                loadAnimations("u.bin", new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 60, 70}, animations, AnimationData.spriteSheets);
                // 血条旁的头像: 动画 60, 动作为血条编号
                portraitAnims = animations;
                portraitAnim = 60;
                break;
            case 60:
                createActors(Levels.actorTables[mapIndex]);
                loadScenes(Levels.sceneTracks[mapIndex]);
                break;
            case 80:
                refreshStats();
                updateCamera();
                map.updateView(cameraX, cameraY, true);
                break;
        }
        // Twenty calls of 5 each bring loadCount to 100, the value update waits for.
        loadCount += 5;
        progress = loadCount;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt jumps straight to 100, which ends loading even if later steps never
            // ran.
            loadCount = 100;
        }
    }

    private static void unloadWorld() {
        // 飞行中的子弹先从地图上清除
        BulletFactory.destroyAll();
        // The map is released and dropped before the map cache is unloaded, so nothing keeps a
        // reference to freed map data.
        if (map != null) {
            map.release();
            map = null;
        }
        TileMap.unloadMaps();
        EffectList.resetAll();
        FrameEffect.clearAll();
        player = null;
        actors = new Actor[0];
        focus = null;
        activeWave = null;
        lockRect = null;
        currentScene = -1;
        // Clears the world references and resets currentScene to -1, so no actor, wave, camera
        // lock or scene from the old stage survives into the next one.
        Actor.resetFlags();
    }

    // 关卡表中的每一行都是一个对象的属性, attrs[0] 为类编号, attrs[1] 为它在 actors 中的位置
    private static void createActors(short[][] table) {
        // Every index list gets one slot per table row, so the counts cannot overflow whatever
        // classes the rows hold.
        int n = table.length;
        actors = new Actor[n];
        actorStates = new int[n];
        actorIds = new short[n];
        enemyIds = new short[n];
        propIds = new short[n];
        itemIds = new short[n];
        foeIds = new short[n];
        soldierIds = new short[n];
        allItemIds = new short[n];
        actorCount = enemyCount = propCount = itemCount = foeCount = soldierCount = allItemCount = 0;
        waves = new WaveController[0];
        for (int i = 0; i < n; i++) {
            if (table[i][0] == LAYER_CLASS) {
                // 重复滚动的背景层: 行交给 FrameEffect, actors 中的位置留空
                FrameEffect.insertSorted(table[i]);
                continue;
            }
            Actor actor = newActor(table[i][0]);
            // The row is cloned, so changes to the actor's attrs never write into the level table,
            // and reloading the map starts from the original values.
            actor.setAttrs(table[i].clone());
        }
        // 属于某一波的对象 (attrs[14] 为波次的编号) 在波次开始前不出现
        for (int i = 0; i < n; i++) {
            if (actors[i] != null && actors[i].attrs[14] > 0 && actors[actors[i].attrs[14]] instanceof WaveController) {
                ((WaveController) actors[actors[i].attrs[14]]).addChild(actors[i]);
            }
        }
        swords = new SwordUnit[] {player};
    }

    private static Actor newActor(int classId) {
        // Class ids 13 and any unknown id become EffectEntity. Class 14 never reaches here because
        // createActors hands those rows to FrameEffect.
        switch (classId) {
            case 0: return new SwordUnit();
            case 1: return new Enemy();
            case 2: return new ShooterMonster();
            case 3: return new ChaserMonster();
            case 4: return new Hero();
            case 5: return new Soldier();
            case 6: return new WalkerMonster();
            case 7: return new Turret();
            case 8: return new TriggerZone();
            case 9: return new WaveController();
            case 10: return new TargetClaim();
            case 11: return new PropEntity();
            case 12: return new Enemy2();
            default: return new EffectEntity();
        }
    }

    public static void registerActor(Actor actor) {
        // Stores the actor at its own attrs[1] slot, then adds its id to the lists for its class.
        // The instanceof checks run in order and only the first match counts.
        short id = actor.attrs[1];
        actors[id] = actor;
        if (actor instanceof SwordUnit) {
            // Only one player is kept; a later class 0 row would replace the earlier one.
            player = (SwordUnit) actor;
        } else if (actor instanceof Enemy || actor instanceof Enemy2) {
            enemyIds[enemyCount++] = id;
            actorIds[actorCount++] = id;
            foeIds[foeCount++] = id;
        } else if (actor instanceof ChaserMonster) {
            propIds[propCount++] = id;
            actorIds[actorCount++] = id;
            foeIds[foeCount++] = id;
        } else if (actor instanceof Soldier) {
            propIds[propCount++] = id;
            actorIds[actorCount++] = id;
            soldierIds[soldierCount++] = id;
        } else if (actor instanceof Hero) {
            // 隐藏的掉落物出现时才能拾取 (resolveActor)
            if (actor.hasFlag(16)) {
                itemIds[itemCount++] = id;
            }
            allItemIds[allItemCount++] = id;
        } else if (actor instanceof TargetClaim) {
            // 关卡开始时已认领的演出点
            if (focus == null) {
                focus = actor;
            }
        } else if (actor instanceof WaveController) {
            // Copies into an array one element longer, so waves stays in table order.
            WaveController[] more = new WaveController[waves.length + 1];
            System.arraycopy(waves, 0, more, 0, waves.length);
            more[waves.length] = (WaveController) actor;
            waves = more;
        }
    }

    public static Actor findActor(short id) {
        // Ids out of range return null and do not throw.
        return id >= 0 && id < actors.length ? actors[id] : null;
    }

    // 预先放好的掉落物: 显示出来
    public static Actor resolveActor(Actor actor) {
        actor.setRenderFlags();
        if (actor instanceof Hero) {
            // Appends to itemIds even if the same id is already listed.
            itemIds[itemCount++] = actor.attrs[1];
        }
        return actor;
    }

    // 激活演出: attrs[5] 为演出点 (TargetClaim) 的编号
    public static void activateActor(Actor actor) {
        actor.activated = true;
        // Claims the point only when attrs[5] refers to a TargetClaim.
        if (actors[actor.attrs[5]] instanceof TargetClaim) {
            ((TargetClaim) actors[actor.attrs[5]]).claim();
        }
    }

    private static void startPlay() {
        // Replaces the loading state with play state 4 and resets the combo display to 0.
        SceneController.popState();
        SceneController.pushState(4);
        mode = MODE_PLAY;
        paused = false;
        hasSelection = false;
        KeyInput.reset();
        SceneController.showCombo(0);
        sound.playSound(1);
    }

    private static void updateStage() {
        // Back opens the pause menu and skips the rest of this frame's update.
        if (KeyInput.isPressed(131072)) {
            openPause();
            return;
        }
        stageTicks++;
        sceneTicks++;
        sceneTick++;
        // Adds one frame length per tick, so elapsedMs counts play time in 70 ms steps at the
        // default tickMs.
        SwordUnit.elapsedMs += (int) tickMs;
        if (player != null && !player.hasFlag(8192) && KeyInput.isAnyPressed()) {
            // 每次按键推进搓招序列
            player.updateSlots();
        }
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            // Only actors with flag 8 set are updated.
            if (actor != null && actor.hasFlag(8)) {
                actor.loadAnimRange();
                // Only actors whose class has group bit 2 (those that block each other) copy a
                // collision box into bounds; others keep their bounds unchanged.
                short[] box = actor.hasGroupFlag(2) ? actor.getCollisionBox() : null;
                if (box != null) {
                    // 碰撞用的边界: 站立处的身体框, 移动时随之平移
                    System.arraycopy(box, 0, actor.bounds, 0, 4);
                }
                // During a scene, actors that have a track replay keyframes instead of running
                // their own logic. Once an actor's animIndex is reset to -1, it falls back to
                // think.
                if (currentScene >= 0 && actor.animIndex >= 0 && actor.animIndex < sceneKeyFrames[currentScene].length) {
                    actor.stepAnimation();
                } else {
                    actor.think();
                }
            }
        }
        if (currentScene >= 0) {
            // 所有轨道都放完时演出结束, 各对象回到自己的控制
            boolean playing = false;
            for (int i = 0; i < actors.length; i++) {
                playing |= actors[i] != null && actors[i].animIndex >= 0;
            }
            if (!playing) {
                currentScene = -1;
            } else if (sceneTick % 3 == 0) {
                sceneTime++;
            }
        }
        BulletFactory.updateAll();
        // 拾取过的物品离开物品表
        for (int i = itemCount - 1; i >= 0; i--) {
            if (actors[itemIds[i]].hasFlag(8192)) {
                itemIds[i] = itemIds[--itemCount];
            }
        }
        for (int i = 0; i < waves.length; i++) {
            WaveController wave = waves[i];
            // A wave starts when the player's position falls inside its bounds and it is neither
            // running (flag 8) nor finished (flag 8192).
            if (!wave.hasFlag(8) && !wave.hasFlag(8192) && player != null
                    && GameMath.isInsideFrame(player.attrs[8], player.attrs[9], wave.getBounds())) {
                wave.start();
            }
        }
        // Once the active wave ends or stops running, the camera lock is dropped and the camera
        // can follow the player across the whole map again.
        if (activeWave != null && (activeWave.hasFlag(8192) || !activeWave.hasFlag(8))) {
            activeWave = null;
            lockRect = null;
        }
        // Kills from this frame go into the total before achievements are checked, and then the
        // frame counter is cleared.
        killCount += SwordUnit.newKills;
        Achievements.getInstance().checkUnlocks();
        SwordUnit.newKills = 0;
        updateCamera();
        if (shakeTicks > 0) {
            shakeTicks--;
            // Each axis gets GameMath.randomInt(2 × shakePower + 1) minus shakePower. On the last
            // shake tick both offsets return to 0.
            screenOffset[0] = shakeTicks > 0 ? GameMath.randomInt(shakePower * 2 + 1) - shakePower : 0;
            screenOffset[1] = shakeTicks > 0 ? GameMath.randomInt(shakePower * 2 + 1) - shakePower : 0;
            cameraOffset[0] = screenOffset[0];
            cameraOffset[1] = screenOffset[1];
        }
        if (tintDir != 0) {
            // With setTint(1, 500, c) and frameTime 70, the step is 35, so alpha goes 0, 35, …,
            // 245 and then clamps to 255 and stops after eight ticks.
            tintAlpha += tintDir;
            if (tintAlpha <= 0 || tintAlpha >= 255) {
                tintAlpha = tintAlpha <= 0 ? 0 : 255;
                tintDir = 0;
            }
        }
        // A clear is checked first. Any failure (trigger state -1, no player, or player flag 8192)
        // must last past 30 ticks before stageFailed runs.
        if (TriggerZone.triggerState == 1) {
            stageCleared();
        } else if (TriggerZone.triggerState == -1 || player == null || player.hasFlag(8192)) {
            if (++failTicks > 30) {
                stageFailed();
            }
        }
    }

    // 镜头跟随主角, 不出地图, 锁定区域时不出锁定框
    static void updateCamera() {
        // With no map or no player the camera keeps its previous values.
        if (map == null || player == null) {
            return;
        }
        int left = 0;
        int right = map.getPixelWidth();
        if (lockRect != null) {
            left = lockRect[0];
            right = lockRect[2];
        }
        // The player sits 300 pixels from the left edge and 240 from the top. On a 2000-pixel map
        // with the player at x 1900, 1600 is clamped to 2000 - 600 = 1400.
        cameraX = player.attrs[8] - 300;
        if (cameraX > right - 600) {
            cameraX = right - 600;
        }
        // The left limit is applied after the right one, so if a locked area is narrower than 600
        // pixels its left edge is used.
        if (cameraX < left) {
            cameraX = left;
        }
        cameraY = player.attrs[9] - 240;
        if (cameraY > map.getPixelHeight() - 360) {
            cameraY = map.getPixelHeight() - 360;
        }
        // The top clamp comes last, so a map shorter than 360 pixels keeps cameraY at 0.
        if (cameraY < 0) {
            cameraY = 0;
        }
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 600);
        viewRect[3] = (short) (cameraY + 360);
        screenBounds[0] = (short) Math.min(cameraX + 10, player.attrs[8]);
        screenBounds[1] = 0;
        screenBounds[2] = (short) (cameraX + 590);
        screenBounds[3] = (short) map.getPixelHeight();
        worldRect[0] = 0;
        worldRect[1] = 0;
        worldRect[2] = (short) map.getPixelWidth();
        worldRect[3] = (short) map.getPixelHeight();
        map.updateView(cameraX, cameraY, false);
    }

    // 波次锁定镜头: flags 8 左 4 右 (1 上 2 下 在横版中不用)
    public static void lockArea(short[] bounds, int flags) {
        // Sides whose flag bit is clear fall back to the map edges, 0 on the left and the map's
        // pixel width on the right. The vertical values are copied from bounds.
        lockRect = new short[] {
                (flags & 8) != 0 ? bounds[0] : 0,
                bounds[1],
                (short) ((flags & 4) != 0 ? bounds[2] : map.getPixelWidth()),
                bounds[3]
        };
    }

    public static boolean checkRange(int value, int low, int high) {
        // Both ends are inclusive.
        return value >= low && value <= high;
    }

    private static void stageCleared() {
        Achievements achievements = Achievements.getInstance();
        // The game record is saved before any branch, so story and challenge clears both store it.
        GameRecords.saveGameRecord();
        runBestCombo = Math.max(runBestCombo, stageBestCombo);
        if (level >= 9) {
            int challenge = level - 9;
            challengeWins[challenge]++;
            challengeBestCombos[challenge] = Math.max(challengeBestCombos[challenge], stageBestCombo);
            challengeComboHits[challenge] = Math.max(challengeComboHits[challenge], stageComboHits);
            challengeDeathCounts[challenge] = deathCount;
            // Ticks become seconds through tempo: 1500 ticks × 70 / 1000 = 105 seconds.
            challengeSeconds[challenge] = stageTicks * tempo / 1000;
            challengeHardModes[challenge] = hardMode ? 1 : 0;
            GameRecords.saveChallengeRecords();
            achievements.challengeCleared[challenge] = true;
            // A game-over count of 0 becomes -1 when the challenge is cleared, before unlocks are
            // checked.
            if (achievements.challengeGameOvers == 0) {
                achievements.challengeGameOvers = -1;
            }
            achievements.checkUnlocks();
            achievements.save();
            saveState();
            showMessage("\u6311\u6218\u6210\u529f");
            toMenu();
            return;
        }
        // Stage 0 restores the loadout it changed and unlocks continue.
        if (stage == 0) {
            restoreLoadout();
            continueAvailable = true;
        }
        // Clearing stage 8 finishes the story. stage is set back to 1 for the next save, and the
        // outro is shown on the menu.
        if (stage >= 8) {
            achievements.storyCleared = true;
            if (achievements.storyGameOvers == 0) {
                achievements.storyGameOvers = -1;
            }
            achievements.checkUnlocks();
            stage = 1;
            saveProgress();
            saveState();
            showOutro = true;
            toMenu();
            return;
        }
        // The next stage is saved before it is entered. popState removes the play state, and
        // enterStage then pushes loading.
        stage++;
        saveProgress();
        saveState();
        showMessage("\u8fc7\u5173");
        resetStage();
        SceneController.popState();
        enterStage(stage);
    }

    private static void stageFailed() {
        // State and game record are saved before going back to the menu, and stage 0 gets its
        // loadout restored.
        saveState();
        GameRecords.saveGameRecord();
        showMessage("\u6e38\u620f\u7ed3\u675f");
        if (stage == 0) {
            restoreLoadout();
        }
        toMenu();
    }

    // 教学结束: 还原临时装备
    private static void restoreLoadout() {
        // Copies back the values kept in SceneController, then reapplies them through
        // refreshStats.
        bonusFlagA = SceneController.savedFlagM;
        owned3 = SceneController.savedFlagN;
        owned5 = SceneController.savedFlagO;
        for (int k = 0; k < skillDurations.length; k++) {
            skillDurations[k] = SceneController.savedCounts[k];
        }
        refreshStats();
    }

    public static void pushState(byte state) {
        SceneController.pushState(state);
    }

    // ---------------------------------------------------------------- 暂停

    private static void openPause() {
        paused = true;
        hasSelection = true;
        // Clears held touch directions, so a direction held when pausing does not keep moving the
        // player after resume.
        touchMask = 0;
        SceneController.resetMenuFlags();
        SceneController.pushState(2);
    }

    private static void updatePause() {
        // The pause state returns 3 to resume and 5 to quit to the menu. Resuming also resets
        // keys, so the press that closed the menu does not reach play.
        switch (SceneController.updateState()) {
            case 3:
                SceneController.popState();
                paused = false;
                KeyInput.reset();
                break;
            case 5:
                if (stage == 0) {
                    restoreLoadout();
                }
                toMenu();
                break;
        }
    }

    // ---------------------------------------------------------------- 绘制

    public static void drawScene(Graphics g) {
        Graphics b = mainBuffer.getGraphics();
        // Helper drawing calls such as setColor and drawString now go to the buffer until paint
        // sets graphics back.
        graphics = b;
        b.setClip(0, 0, 600, 360);
        // With no map, or in a mode other than play or menu, the buffer is just filled black.
        if (map == null || mode != MODE_PLAY && mode != MODE_MENU) {
            b.setColor(0);
            b.fillRect(0, 0, 600, 360);
            return;
        }
        EffectList.initLists();
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            // Visible actors (flag 16 with attrs[6] of at least 0) are queued by id and position,
            // together with bullets, before the layers and map are drawn.
            if (actor != null && actor.hasFlag(16) && actor.attrs[6] >= 0) {
                EffectList.addNode(actor.attrs[1], (byte) 0, actor.attrs[8], actor.attrs[9], (short) 0);
            }
        }
        BulletFactory.drawAll();
        // 背景层: 组 0 画在地图下面 (地图画满的地方看不到), 组 1 画在地图与对象上面
        FrameEffect.drawGroup(b, 0);
        map.render(b, cameraX, cameraY);
        // The clip is reset after the map draws, so layer group 1 covers the full screen.
        b.setClip(0, 0, 600, 360);
        FrameEffect.drawGroup(b, 1);
    }

    public static void dimScreen(Graphics g) {
        // Alpha 0xcc is 204 of 255, which darkens the screen by about 80 percent.
        GameMath.fillRect(g, 0, 0, 600, 360, 0xcc000000);
    }

    public static void setColor(int color) {
        if (graphics != null) {
            graphics.setColor(color);
        }
        // The bitmap font gets the colour even when graphics is null.
        font.setColor(color);
    }

    public static void drawString(String text, int x, int y, int anchor) {
        if (textRenderer != null) {
            textRenderer.drawText(graphics, text, x, y, anchor);
        } else {
            // Uses the platform's text drawing only when no textRenderer is set.
            graphics.drawString(text, x, y, anchor);
        }
    }

    public static void drawSprite(Graphics g, Picture image, short sx, short sy, short w, short h, int x, int y, short transform) {
        if (image != null) {
            // A null image draws nothing.
            g.drawRegion(image, sx, sy, w, h, transform, x, y, 20);
        }
    }

    // 连击数字: 12.. 与 22.. 两套数字, 33 为 "连击"
    public static boolean drawSymbol(Graphics g, byte group, int index, int x, int y) {
        if (index == 33) {
            GameMath.drawOutlinedText(g, "\u8fde\u51fb", x, y + 4, 20, 0xffcc00, 0);
        } else {
            // Other indices draw a single digit (index - 2) % 10 in a 12 by 15 box: index 12 gives
            // 0, 15 gives 3, and 22 gives 0 again. The method always returns true.
            GameMath.drawNumbers(g, fontBold, String.valueOf((index - 2) % 10), new int[] {0, x, y, 12, 15}, 12, 15);
        }
        return true;
    }

    // 图标: 动画 index 的动作 group, 每帧推进一次, 播完一遍时返回 true; index < 0 不画
    public static boolean drawIcon(Graphics g, byte group, int index, int x, int y) {
        SpriteAnimation anim = index >= 0 ? animations[index] : null;
        if (anim == null) {
            return false;
        }
        short[] state = iconStates[index];
        anim.drawLayers(g, group, state[0], x, y, false);
        // The last frameCounter is stored as a short, so an icon drawn twice in one frame advances
        // only once.
        if (state[2] != (short) frameCounter) {
            state[2] = (short) frameCounter;
            anim.advanceFrame(group, state);
        }
        // Returns true when the progress has wrapped back to frame 0 with timer 0.
        return state[0] == 0 && state[1] == 0;
    }

    public static void requestRedraw() {
        TileMap.refreshBuffer();
        if (map != null) {
            // The map view is rebuilt with the force flag set, the same call loadStep makes when a
            // stage finishes loading.
            map.updateView(cameraX, cameraY, true);
        }
    }

    public static void refreshHud() {
        SceneController.showCombo(player != null ? player.comboHits : 0);
    }

    public static boolean hasFlag(int flag) {
        // Only one flag matches per level: 4 shifted left by level % 7. For example, level 9 gives
        // 9 % 7 = 2, so only flag 16 matches.
        return flag == (4 << (level % 7));
    }

    public static boolean isGroundShown() {
        return true;
    }

    public static boolean isOverlayShown() {
        return true;
    }

    // ---------------------------------------------------------------- 效果与声音

    public static void shakeScreen(int power, int ms) {
        // Power is doubled, and the duration is turned into ticks: power 3 for 350 ms at tickMs 70
        // gives shakePower 6 for 5 ticks.
        shakePower = power * 2;
        shakeTicks = (int) (ms / tickMs);
    }

    // dir > 0 渐变到 color, dir < 0 从 color 渐变回来, 历时 ms
    public static void setTint(int dir, int ms, int color) {
        // The per-tick step is at least 1. Fading in starts from alpha 0 and fading out starts
        // from 255.
        tintDir = dir * Math.max(1, 255 * frameTime / ms);
        tintColor = color & 0xffffff;
        tintAlpha = dir > 0 ? 0 : 255;
    }

    public static void playSound(int id) {
        sound.playSound(id);
    }

    // 振动: strength 为强度 (1..5), ms 为时长, 0 停止
    public static void vibrate(int strength, int ms) {
        if (GameActivity.instance.vibrator != null && Actor.vibrateEnabled) {
            // A time of 0 or less cancels the vibration. Nothing happens when there is no vibrator
            // or vibration is turned off.
            if (ms <= 0) {
                GameActivity.instance.vibrator.cancel();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Strength × 51 maps 1..5 onto the one-shot amplitude range, with 5 giving 255;
                // values above 5 are capped at 255. Older versions vibrate at a fixed strength.
                GameActivity.instance.vibrator.vibrate(VibrationEffect.createOneShot(ms, Math.min(255, strength * 51)));
            } else {
                GameActivity.instance.vibrator.vibrate(ms);
            }
        }
    }

    public static void setVolume(int volume) {
        if (volume == 0) {
            sound.stopMusic();
        } else {
            // Turning sound back on restarts the current track, or track 1 if none has played.
            sound.playSound(sound.currentId < 0 ? 1 : sound.currentId);
        }
    }

    public static void closeShop(byte dir) {
        shopOpen = false;
        SceneController.releaseShopBackground();
    }

    public static void showMessage(String text) {
        toastText = text;
        // toastText is set before posting, and the toast task runs on the UI thread through the
        // activity's handler.
        GameActivity.instance.handler.post(new ToastTask());
    }

    public static void showMessage(int id, String text) {
        // Empty text shows nothing.
        if (text.length() > 0) {
            showMessage(text);
        }
    }

    public static void requestRepaint() {
        Displayable.repaint();
    }

    // 开始演出点 id 的剧情: 有轨道的对象 (轨道编号 = 对象编号) 按关键帧行动, 下一帧为演出的第 0 帧
    public static int startScene(short id) {
        // Invalid or missing scene ids return -1 and leave every actor unchanged.
        if (id < 0 || id >= sceneKeyFrames.length || sceneKeyFrames[id] == null) {
            return -1;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                // Each actor's track index is its own slot. For example, if scene 2 has tracks for
                // actors 3 and 7, they get animIndex 3 and 7 and every other actor gets -1.
                actors[i].animIndex = sceneKeyFrames[id][i] != null ? i : -1;
                actors[i].frameStep = 0;
            }
        }
        sceneTime = 0;
        sceneTick = -1;
        return id;
    }

    // 剧情表: 每行一条轨道 {演出点编号, 对象编号, 关键帧 (时间, 动作, 方向, x, y, 标志) ...}, 转为每帧 9 字节
    private static void loadScenes(short[][] tracks) {
        // Sized by actor count because scene point ids, like actor ids, are indexes into actors.
        sceneKeyFrames = new byte[actors.length][][];
        for (int t = 0; t < tracks.length; t++) {
            short[] row = tracks[t];
            if (sceneKeyFrames[row[0]] == null) {
                sceneKeyFrames[row[0]] = new byte[actors.length][];
            }
            // Keyframe count is (row.length - 2) / 6. A row of 14 shorts holds 2 keyframes and 18
            // bytes; any leftover shorts are ignored.
            byte[] keys = new byte[(row.length - 2) / 6 * 9];
            for (int i = 2, k = 0; k < keys.length; i += 6, k += 9) {
                // Layout per keyframe: time as 2 bytes big-endian, action and direction as 1 byte
                // each, x and y as 2 bytes each, and flags as 1 byte. readShort can put the 2-byte
                // values back together.
                keys[k] = (byte) (row[i] >> 8);
                keys[k + 1] = (byte) row[i];
                keys[k + 2] = (byte) row[i + 1];
                keys[k + 3] = (byte) row[i + 2];
                keys[k + 4] = (byte) (row[i + 3] >> 8);
                keys[k + 5] = (byte) row[i + 3];
                keys[k + 6] = (byte) (row[i + 4] >> 8);
                keys[k + 7] = (byte) row[i + 4];
                keys[k + 8] = (byte) row[i + 5];
            }
            sceneKeyFrames[row[0]][row[1]] = keys;
        }
    }

    // ---------------------------------------------------------------- 商店与存档

    // 商店物品在游戏中的效果
    public static void refreshStats() {
        // owned0 only ever sets tools; it never clears them.
        if (owned0) {
            for (int i = 0; i < ownedTools.length; i++) {
                ownedTools[i] = true;
            }
        }
        freeSkills = bonusFlagA;
        healthRegen = owned1 ? 5 : 2;
        energyRegen = owned2 ? 3 : 1;
        // Stage 0 keeps all-zero durations. Any other stage that finds them all zero gets the
        // defaults before the tool cap runs.
        if (stage != 0 && skillDurations[0] + skillDurations[1] + skillDurations[2] + skillDurations[3] == 0) {
            skillDurations = new int[] {40, 80, 80, 120};
        }
        for (int i = 0; i < skillDurations.length; i++) {
            if (ownedTools[i]) {
                skillDurations[i] = Math.min(skillDurations[i], 40);
            }
        }
        // Counters 4 and 6 are copied from the limits in 5 and 7, so each starts equal to its
        // limit. This part is skipped while no player exists, as during loadRecords.
        if (player != null) {
            player.counters[8] = (short) (player.attrs[22] + (owned3 ? 20 : 0));
            player.counters[5] = (short) (owned4 ? 1500 : 1000);
            player.counters[7] = (short) (owned5 ? 1500 : 1000);
            player.counters[4] = player.counters[5];
            player.counters[6] = player.counters[7];
        }
    }

    public static void saveState() {
        RecordStore store = RecordStore.getInstance();
        // The write order here, coins, six owned flags, bonusFlagA and four tools, must match the
        // read order in loadRecords.
        store.openWrite("SanGuo_State");
        store.writeInt(coins);
        store.writeBoolean(owned0);
        store.writeBoolean(owned1);
        store.writeBoolean(owned2);
        store.writeBoolean(owned3);
        store.writeBoolean(owned4);
        store.writeBoolean(owned5);
        store.writeBoolean(bonusFlagA);
        for (int i = 0; i < ownedTools.length; i++) {
            store.writeBoolean(ownedTools[i]);
        }
        store.commitWrite();
    }

    public static void saveProgress() {
        RecordStore store = RecordStore.getInstance();
        store.openWrite("SanGuo_Progress");
        store.writeInt(stage);
        store.writeInt(saveSlot);
        store.writeBoolean(continueAvailable);
        store.commitWrite();
    }

    public static void saveCounters() {
        RecordStore store = RecordStore.getInstance();
        store.openWrite("SanGuo_Counters");
        store.writeInt(potionCount);
        store.writeInt(elixirCount);
        store.commitWrite();
        // The counters save also rewrites the state record.
        saveState();
    }

    private static void loadRecords() {
        RecordStore store = RecordStore.getInstance();
        // Each record is read only if it exists. A missing record leaves the field defaults, so a
        // first run starts with zero coins and nothing owned.
        if (RecordStore.hasRecord("SanGuo_State")) {
            store.openRead("SanGuo_State");
            coins = store.readInt();
            owned0 = store.readBoolean();
            owned1 = store.readBoolean();
            owned2 = store.readBoolean();
            owned3 = store.readBoolean();
            owned4 = store.readBoolean();
            owned5 = store.readBoolean();
            bonusFlagA = store.readBoolean();
            for (int i = 0; i < ownedTools.length; i++) {
                ownedTools[i] = store.readBoolean();
            }
            store.closeRead();
        }
        if (RecordStore.hasRecord("SanGuo_Progress")) {
            store.openRead("SanGuo_Progress");
            stage = store.readInt();
            saveSlot = store.readInt();
            continueAvailable = store.readBoolean();
            store.closeRead();
        }
        if (RecordStore.hasRecord("SanGuo_Counters")) {
            store.openRead("SanGuo_Counters");
            potionCount = store.readInt();
            elixirCount = store.readInt();
            store.closeRead();
        }
        if (RecordStore.hasRecord("SanGuo_GameRecord")) {
            store.openRead("SanGuo_GameRecord");
            recordCombo = store.readInt();
            deathCount = store.readInt();
            killCount = store.readInt();
            store.closeRead();
        }
        if (RecordStore.hasRecord("SanGuo_ChallengeRecord")) {
            store.openRead("SanGuo_ChallengeRecord");
            // Reads six ints per challenge for all seven challenges, in the same interleaved order
            // used for the arrays.
            for (int challenge = 0; challenge < 7; challenge++) {
                challengeWins[challenge] = store.readInt();
                challengeBestCombos[challenge] = store.readInt();
                challengeComboHits[challenge] = store.readInt();
                challengeDeathCounts[challenge] = store.readInt();
                challengeSeconds[challenge] = store.readInt();
                challengeHardModes[challenge] = store.readInt();
            }
            store.closeRead();
        }
        // Applies the loaded purchases to regen values and skill durations.
        refreshStats();
    }

    // ---------------------------------------------------------------- 输入

    private static int translateKey(int code) {
        switch (code) {
            // The directional pad maps to key numbers 1 to 5 before KeyInput.keyToMask. Codes
            // 32768 and -111 both become 7, and any other code is passed through.
            case KeyEvent.KEYCODE_DPAD_UP: return 1;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 2;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 3;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 4;
            case KeyEvent.KEYCODE_DPAD_CENTER: return 5;
            case 32768:
            case -111: return 7;
            default: return code;
        }
    }

    @Override
    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            // Adds the key's bit to rawKeys under lock; tick reads rawKeys on the next frame.
            KeyInput.rawKeys |= KeyInput.keyToMask(translateKey(keyCode));
        }
    }

    @Override
    protected void keyReleased(int keyCode) {
        synchronized (lock) {
            KeyInput.rawKeys &= ~KeyInput.keyToMask(translateKey(keyCode));
        }
    }

    // 触摸产生一次按键
    public static void markInput(int mask) {
        // The bits count as pressed for one tick only, since tick clears the pulse after
        // KeyInput.update.
        KeyInput.pulseKeys |= mask;
        KeyInput.pulseActive = true;
    }

    private static boolean inRect(short[] r, int x, int y) {
        // A null rectangle never matches.
        return r != null && Geometry.inRect(r, x, y);
    }

    @Override
    protected void pointerPressed(int x, int y) {
        synchronized (lock) {
            // Resets the pressed item first, so a stale index from an earlier press cannot be
            // confirmed.
            pressedItem = -1;
            if (mode == MODE_MENU) {
                // Menu touches go first to the shop, then achievements, then an open dialog, then
                // help or about, and only then to the main menu items and buttons.
                if (shopOpen) {
                    SceneController.handleShopPress(x, y);
                } else if (achievementsOpen) {
                    Achievements.onTouch(x, y);
                } else if (SceneController.dialogOpen) {
                    SceneController.handleTouch(x, y);
                } else if (SceneController.showingHelpPicture || SceneController.showingAbout) {
                    SceneController.handleCloseTouch(x, y);
                } else {
                    for (int i = 0; i < 6; i++) {
                        // Main menu items use rect set 0, entries 4 to 9. Entries 12 and 14 are
                        // the achievements and shop buttons, which open only if the release lands
                        // on the same button.
                        if (inRect(AnimationData.getRect(0, i + 4), x, y)) {
                            SceneController.mainMenuIndex = i;
                            SceneController.restartMenuHighlight();
                            pressedItem = i;
                        }
                    }
                    if (inRect(AnimationData.getRect(0, 12), x, y)) {
                        pressedMenuButton = 1;
                    } else if (inRect(AnimationData.getRect(0, 14), x, y)) {
                        pressedMenuButton = 2;
                    }
                }
            } else if (mode == MODE_PLAY) {
                if (paused) {
                    if (SceneController.dialogOpen) {
                        SceneController.handleTouch(x, y);
                    } else if (SceneController.showingHelpPicture) {
                        SceneController.handleCloseTouch(x, y);
                    } else {
                        for (int i = 0; i < 4; i++) {
                            // Pause menu items use rect set 4, entries 4 to 7.
                            if (inRect(AnimationData.getRect(4, i + 4), x, y)) {
                                SceneController.pauseMenuIndex = i;
                                pressedItem = i;
                            }
                        }
                    }
                } else {
                    pressControl(x, y);
                }
            } else if (mode == MODE_SELECT || mode == MODE_INTRO) {
                pressedItem = 0;
            }
        }
    }

    // 屏幕上的方向键, 攻击键与四个技能键
    private static void pressControl(int x, int y) {
        // Direction buttons use rect set 5, entries 4 to 7, mapped to masks 1, 2, 4 and 8. The
        // direction is held through touchMask and remembered in runDir.
        int[] masks = {1, 2, 4, 8};
        for (int i = 0; i < 4; i++) {
            if (inRect(AnimationData.getRect(5, i + 4), x, y)) {
                pressedDirButton = i + 1;
                touchMask = masks[i];
                runDir = masks[i];
            }
        }
        if (inRect(AnimationData.getRect(5, 8), x, y)) {
            // 跑 = 同一方向连按两次
            pressedDirButton = 5;
            markInput(runDir);
            // A run gives one tapped press of the last direction, then two ticks later holds it
            // through touchMask, which is the double press the run input needs.
            runTicks = 2;
        }
        if (inRect(AnimationData.getRect(5, 2), x, y)) {
            // The attack button sends a one-tick press with mask 262144.
            markInput(262144);
        }
        if (inRect(AnimationData.getRect(5, 13), x, y)) {
            // The pause button returns at once, so no skill button on the same touch is handled.
            openPause();
            return;
        }
        short[] skillStates = {11, 42, 43, 44};
        for (int i = 0; i < 4; i++) {
            if (inRect(skillButtonRects[i], x, y)) {
                pressedSkillButton = i + 1;
                // A skill fires only when its cooldown is 0 and the player's attrs[3] is 0 or 1.
                // Skill 0 goes through the key input with mask 16, and the others set the player
                // state directly (42, 43 or 44).
                if (skillTimers[i] == 0 && player != null && (player.attrs[3] == 0 || player.attrs[3] == 1)) {
                    if (i == 0) {
                        markInput(16);
                    } else {
                        player.setState(skillStates[i]);
                    }
                }
            }
        }
    }

    @Override
    protected void pointerReleased(int x, int y) {
        synchronized (lock) {
            if (mode == MODE_MENU) {
                if (shopOpen) {
                    // A release in the shop may buy and close it; the background is released only
                    // when it did close.
                    SceneController.handleShopPurchase(x, y);
                    if (!shopOpen) {
                        SceneController.releaseShopBackground();
                    }
                } else if (SceneController.dialogOpen || SceneController.touchPending) {
                    SceneController.handleRelease(x, y);
                } else if (pressedMenuButton == 1 && inRect(AnimationData.getRect(0, 12), x, y)) {
                    achievementsOpen = true;
                } else if (pressedMenuButton == 2 && inRect(AnimationData.getRect(0, 14), x, y)) {
                    SceneController.loadShopResources();
                    shopOpen = true;
                } else if (pressedItem >= 0 && inRect(AnimationData.getRect(0, pressedItem + 4), x, y)) {
                    // The item is confirmed as an OK press only when the finger lifts inside the
                    // item it went down on.
                    markInput(328192);
                }
                pressedMenuButton = 0;
            } else if (mode == MODE_PLAY) {
                if (paused) {
                    if (SceneController.dialogOpen || SceneController.touchPending) {
                        SceneController.handleRelease(x, y);
                    } else if (pressedItem >= 0 && inRect(AnimationData.getRect(4, pressedItem + 4), x, y)) {
                        markInput(328192);
                    }
                } else {
                    // Lifting any finger clears every held control and the pending run.
                    touchMask = 0;
                    runTicks = 0;
                    pressedDirButton = 0;
                    pressedSkillButton = 0;
                }
            } else if (mode == MODE_SELECT) {
                // The left half of the screen sends mask 260 and the right half 1032. The middle
                // band from 200 to 399 also sends OK, which confirms the choice.
                markInput(x < 300 ? 260 : 1032);
                if (x >= 200 && x < 400) {
                    markInput(328192);
                }
            }
            // The pressed item is cleared after every release, whatever the mode.
            pressedItem = -1;
        }
    }

    @Override
    protected void pointerDragged(int x, int y) {
        synchronized (lock) {
            // Drags only move the hover in the shop or an open dialog. They do not change held
            // play controls.
            if (mode == MODE_MENU && shopOpen) {
                SceneController.handleShopHover(x, y);
            } else if (SceneController.dialogOpen) {
                SceneController.handleHover(x, y);
            }
        }
    }
}
