/*
 * Base class for scene actors, which keeps each actor's state in a shared short array (attrs)
 * indexed by position, plus counters, bounding boxes, effect slots and floating messages. Movement
 * builds a candidate position, frees the actor's own cell in map layer 1, tests map blocking and
 * box overlap one axis at a time, and commits each free axis on its own. Animation queries all go
 * to Game.animations[attrs[6]], using the action in attrs[7] and the frame in animPos[0], while
 * stepAnimation plays scripted keyframes from the current scene. Static toggles changed through
 * triggerEvent are shared by every actor. setAttrs must run before most other methods, because
 * attrs stays null until then and it also calls the subclass init hook.
 */
package app.anim;

import gd.android.activity.GameActivity;
import gd.android.display.Graphics;

import java.util.Vector;

/**
 * Subclasses supply canBeHit, init, onStateChanged and getFrames, and may override the per-state
 * hooks that think dispatches to.
 */
public abstract class Actor {
    /**
     * Index 0 is the frame within the current action and index 1 is the tick within that frame.
     * Both being zero is what isIdle tests; setAction zeroes both, and initAnimRange moves them to
     * the last frame.
     */
    public short[] animPos = new short[2];
    /**
     * Indices used here: 0 is the class id for Game.actorGroups and Game.actorTypes, 2 holds flag
     * bits, 3 the state, 5 is checked by activate, 6 the animation index, 7 the action, 8 and 9
     * the position, 10 to 13 the frame bounds, 15 the direction and 16 the flip (1 means
     * mirrored).
     */
    public short[] attrs;
    /**
     * Holds numeric strings that drawHighlight parses as indices into Game.actorStates.
     */
    public Vector effectSlots = new Vector();
    public short[] colors;
    /**
     * Rectangle in [x1, y1, x2, y2] order; moveAndCheck shifts it and tests it with
     * GameMath.rectsOverlap.
     */
    public short[] bounds = new short[4];
    /**
     * Index 2 is the step size used by move and moveStep. Index 4 is clamped to [0, counters[5]]
     * and index 6 to [0, counters[7]].
     */
    public short[] counters;
    /**
     * Fixed at nine slots; addEffect fills the first empty one.
     */
    public Effect[] effects = new Effect[9];
    public short flags = 0;
    public byte[][] animData;
    public byte[][] scriptData;
    public byte[] rawData;
    /**
     * Row of Game.sceneKeyFrames[Game.currentScene] played by stepAnimation; it is set to -1 when
     * a keyframe with flag bit 8 is reached.
     */
    int animIndex;
    /**
     * Current keyframe index, kept between calls so each search in stepAnimation starts from the
     * last keyframe found.
     */
    int frameStep = 0;
    /**
     * Reused buffer: every getBounds call overwrites the array handed out by the previous call.
     */
    public short[] frameBounds = new short[4];

    public short dir;
    public short stateTimer;
    public short frameTime;
    public short prevState;
    public short moveType;
    public int coinValue;
    public int moveBlockedCount;
    public short moveEndDir;
    public short moveTargetX;
    public short moveTargetY;
    public int prevStatus;
    public int statusId;
    /**
     * posX and posY are scratch candidate coordinates written by move and moveStep before any axis
     * is committed.
     */
    public short posX;
    public short posY;

    /**
     * Each element is a String[2] holding {text, vertical offset as a decimal string}.
     */
    Vector messages = new Vector();
    /**
     * -1 means no lock icon is drawn.
     */
    public int lockId = -1;
    public short kind;
    public boolean hasMessage;
    protected short lastX;
    protected short lastY;
    public boolean activated;
    boolean marked = false;
    boolean inWater = false;

    public static byte activeMoveCount;
    /**
     * Rectangle in [x1, y1, x2, y2] order that spans 14 units on each axis, from -10 to 4.
     */
    public static final short[] defaultBounds = new short[] {
            -10,
            -10,
            4,
            4
    };

    public static final byte typeIds[] = {
            2, 3, 4, 7, 8, 9, 15
    };

    /**
     * vibrateOn is tested before it is cleared, so the 150 ms tick set by event 9 goes back to 70
     * ms. vibrateEnabled is left as it is.
     */
    public static void resetFlags() {
        paused = false;
        if(vibrateOn)
            Game.tickMs = 70L;
        vibrateOn = false;
        soundOn = false;
        fxOn = false;
        musicOn = false;
        debugOn = false;
        cheatOn = false;
        godMode = false;
    }

    public static boolean paused = false;
    public static boolean vibrateOn = false;
    public static boolean soundOn = false;
    public static boolean fxOn = false;
    public static boolean musicOn = false;
    public static boolean debugOn = false;
    public static boolean cheatOn = false;
    public static boolean godMode = false;
    public static boolean vibrateEnabled = true;

    public static final boolean hasBits(int v, int m) {
        return (v & m) != 0;
    }

    /**
     * Returns true when moving the bounds by delta along one axis would overlap a solid actor. On
     * a hit the shift is undone; on no hit the bounds stay shifted, so a later Y check in move
     * starts from the box already moved in X.
     */
    private boolean moveAndCheck(boolean alongX, int delta) {
        boolean hit = false;

        // Only actors whose group has bit 2 take part. For others this returns false and leaves
        // the bounds untouched.
        if (hasGroupFlag(2)) {
            // 尝试沿指定轴移动对象边界
            shiftBounds(
                    alongX ? delta : 0,
                    alongX ? 0 : delta
            );

            // 玩家碰撞检测
            Actor player = Game.player;
            // A candidate must be visible (flag 16) and solid (group bit 2); the player is tested
            // first, and a hit skips the scan of the actor list.
            boolean hitPlayer =
                    player != null &&
                            player != this &&
                            player.hasFlag(16) &&
                            player.hasGroupFlag(2) &&
                            GameMath.rectsOverlap(bounds, player.bounds);

            if (hitPlayer) hit = true;

            // 其他对象碰撞检测
            if (!hitPlayer) {
                // Pre-decrement visits indices length-1 down to 1, so slot 0 of Game.actors is
                // never tested here.
                for (int idx = Game.actors.length; --idx > 0; ) {
                    Actor other = Game.actors[idx];
                    if (other != null &&
                            other != this &&
                            other.hasFlag(16) &&
                            other.hasGroupFlag(2) &&
                            GameMath.rectsOverlap(bounds, other.bounds)) {
                        hit = true;
                        break;
                    }
                }
            }

            // 撞到物体时回退位置
            if (hit) {
                // Undoing the shift keeps the bounds matching the position, which is not committed
                // on this axis.
                shiftBounds(
                        alongX ? -delta : 0,
                        alongX ? 0 : -delta
                );
            }
        }

        return hit;
    }

    /**
     * Returns 1 when a > b, otherwise 0, as a short.
     */
    public static short greaterFlag(int a, int b) {
        return a > b ? (short)1 : 0;
    }

    private void shiftBounds(int dx, int dy) {
        bounds[0] += dx;
        bounds[1] += dy;
        bounds[2] += dx;
        bounds[3] += dy;
    }

    /**
     * Only exactly 1 maps to 1; every other value, such as 2 or -1, gives 0.
     */
    public static short toBit(short b) {
        return b == 1 ? (short) 1 : 0;
    }

    /**
     * Event ids come from checkFrame (the frame's hit power). 2 plays a sound chosen by the
     * player's animation index, 8 vibrates, 9 toggles vibrateOn and switches Game.tickMs between
     * 150 and 70, 10 to 14 toggle one flag each, 15 resets all the toggles, and any other id does
     * nothing.
     */
    public static void triggerEvent(int id) {
        switch(id) {
            case 2:
                Game.playSound(Game.player.attrs[6]);
                break;
            case 8:
                Game.vibrate(1, 400);
                // The device vibration of 200 ms runs only when vibrateEnabled is set and the
                // activity has a vibrator; Game.vibrate runs in either case.
                if(vibrateEnabled) {
                    if(GameActivity.instance.vibrator != null) {
                        GameActivity.instance.vibrator.vibrate(200L);
                    }
                }
                break;
            case 9:
                vibrateOn = !vibrateOn;
                if(vibrateOn) {
                    Game.tickMs = 150;
                } else {
                    Game.tickMs = 70;
                }
                break;
            case 10:
                soundOn = !soundOn;
                break;
            case 11:
                fxOn = !fxOn;
                break;
            case 12:
                musicOn = !musicOn;
                break;
            case 13:
                debugOn = !debugOn;
                break;
            case 14:
                cheatOn = !cheatOn;
                break;
            case 15:
                resetFlags();
        }
    }

    // 清空消息栈
    public final void clearMessages() {
        // Leaves the messages vector untouched; only the marker flag and the highlight slots are
        // cleared.
        hasMessage = false;
        effectSlots.removeAllElements();
    }

    // 获取动画数据
    public final SpriteAnimation getAnimation() {
        // Returns null for a negative animation index or an unloaded slot. Any exception, for
        // example attrs still being null, is printed and also gives null.
        try {
            short animId = attrs[6];
            if(animId < 0) return null;

            SpriteAnimation anim = Game.animations[animId];
            if(anim == null) {
                System.out.println(">>ERROR：动画资源没有载入 =null!! getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation" + "\n\t" + "actorID=" + attrs[1] + "\n\t" + "classID=" + attrs[0]);
                return null;
            }
            return anim;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public final short[] getBounds() {
        // Copies attrs[10..13] into the shared frameBounds buffer.
        frameBounds[0] = attrs[10];
        frameBounds[1] = attrs[11];
        frameBounds[2] = attrs[12];
        frameBounds[3] = attrs[13];
        return frameBounds;
    }

    /**
     * init is called last in setAttrs; onStateChanged is called by setDirection, setState and
     * stepAnimation after they write the new values into attrs.
     */
    public abstract boolean canBeHit();
    public abstract void init();
    public abstract void onStateChanged();
    public void onIdle() {}

    // 激活演出
    public final boolean activate() {
        // Activates only when attrs[5] is non-negative, the actor is not already activated and its
        // animation is idle. The result is whatever activated holds after Game.activateActor
        // returns.
        if(attrs[5] >= 0) {
            if(!activated) {
                if(isIdle()) {
                    Game.activateActor(this);
                    return activated;
                }
            }
        }
        return false;
    }

    /**
     * Maps a movement direction to a facing value using the axis signs in move: 0, 4 and 6
     * decrease x and give 0; 1, 5 and 7 increase x and give 1. The vertical directions 2 and 3
     * keep the current moveType.
     */
    public final short getDir(short direction) {
        short result = moveType;
        switch(direction) {
            case 0:
            case 4:
            case 6:
                result = 0;
                break;
            case 1:
            case 5:
            case 7:
                result = 1;
                break;
        }
        return result;
    }

    public abstract byte[][] getFrames();

    public final boolean hasGroupFlag(int flag) {
        // Group bits are looked up per class id attrs[0], so every actor of a class shares them.
        return hasBits(Game.actorGroups[attrs[0]], flag);
    }

    public final void setLockId(int id) {
        if(lockId != id) {
            lockId = id;
        }
    }

    public final void clearFlag(int flag) {
        attrs[2] &= ~flag;
    }

    public final void clearRenderFlags() {
        // Clearing bit 16 also removes the actor from moveAndCheck's collision candidates.
        clearFlag(16);
        clearFlag(8);
    }

    /**
     * Returns the slot index used, or -1 when all nine slots are taken.
     */
    public final int addEffect(short animId) {
        for(int i = 0; i < effects.length; i++) {
            if(effects[i] == null) {
                effects[i] = new Effect(animId);
                return i;
            }
        }

        return -1;
    }

    public final void setAction(short action) {
        // Bit 4096 is set by initAnimRange to freeze loadAnimRange on the last frame; a new action
        // clears it so playback resumes from frame 0.
        if(hasFlag(4096)) {
            clearFlag(4096);
        }
        attrs[7] = action;
        animPos[1] = 0;
        animPos[0] = 0;
    }

    public final void setFlag(int flag) {
        attrs[2] |= flag;
    }

    public final void setRenderFlags() {
        setFlag(16);
        setFlag(8);
    }

    public final void setDirection(short d) {
        attrs[15] = d;
        // Writes attrs[15] first so onStateChanged sees the new direction.
        onStateChanged();
    }

    public final boolean hasSpecialFlags() {
        return hasFlag(256) || hasFlag(512);
    }

    public final void addMessage(String text) {
        // A null message is shown as "0".
        if(text == null) {
            text = String.valueOf(0);
        }
        int offset;
        // drawMessages only draws plain text once its offset is positive and adds 1 per call, so
        // later messages start lower and show up later. For example, if smallLineHeight were 10, a
        // second message would start at -10 and first draw on the 11th call.
        if(messages.size() > 0) {
            offset = 0 - UiLayout.smallLineHeight;
        } else {
            offset = 0;
        }
        messages.addElement(new String[] {text, String.valueOf(offset)});
    }

    public void setAttrs(short[] attrs) {
        // Stores the caller's array itself, so the write to index 3 (state reset to 0) and all
        // later writes land in that array.
        this.attrs = attrs;
        this.attrs[3] = 0;
        // Registration and the lastX/lastY capture happen before init, so init already sees a
        // registered actor with its starting position recorded.
        Game.registerActor(this);
        lastX = this.attrs[8];
        lastY = this.attrs[9];
        init();
    }

    /**
     * Keyframes are 9-byte records: bytes 0-1 are the time, 2 the action, 3 the pending direction,
     * 4-5 x, 6-7 y and 8 flag bits. The loop moves frameStep until sceneTime hits a keyframe or
     * falls between two, applies an exact hit, then interpolates the position toward the next
     * keyframe.
     */
    final void stepAnimation() {
        // 关键帧数据每 9 字节一组
        byte[] data = Game.sceneKeyFrames[Game.currentScene][animIndex];
        int count = data.length / 9;
        int offset;
        while(true) {
            offset = frameStep * 9;
            byte frameFlags = data[offset + 8];
            if(Game.sceneTime == Game.readShort(data[offset + 0], data[offset + 0 + 1])) {
                // A time unit lasts three scene ticks (see span below), so an exact keyframe is
                // applied only on the tick that starts its unit.
                if(Game.sceneTick % 3 == 0) {
                    if(!(this instanceof TargetClaim)) {
                        // Bit 2 or 4 hides the actor by clearing flag 16, and bit 4 also clears
                        // flag 8; without either bit the actor is made visible.
                        if((frameFlags & 2) == 2 || (frameFlags & 4) == 4) {
                            clearFlag(16);
                            if((frameFlags & 4) == 4) {
                                clearFlag(8);
                            }
                        } else {
                            setFlag(16);
                        }

                        // Bit 1 selects facing and flip value 1, otherwise 0. Both are synced into
                        // attrs[15] and attrs[16] before onStateChanged runs.
                        if((frameFlags & 1) == 1) {
                            dir = 1;
                            syncDirection();
                            moveType = 1;
                            syncMoveType();
                            onStateChanged();
                        } else {
                            dir = 0;
                            syncDirection();
                            moveType = 0;
                            syncMoveType();
                            onStateChanged();
                        }
                    }
                    // Bit 8 ends the track; returning here skips the position and action of that
                    // keyframe.
                    if((frameFlags & 8) == 8) {
                        animIndex = -1;
                        return;
                    }
                    // Masked with 255 so the action reads as 0 to 255.
                    short nextAction = (short) (data[offset + 2] & 255);
                    attrs[8] = Game.readShort(data[offset + 4], data[offset + 4 + 1]);
                    attrs[9] = Game.readShort(data[offset + 6], data[offset + 6 + 1]);
                    byte pending = data[offset + 3];
                    boolean hasPending = (pending >= 0);
                    if(Game.actorTypes[attrs[0]] == 3) {
                        // For actors of type 3 the action minus one picks a scene command. Action
                        // 0 matches no case, and for example action 5 reaches case 4, which is
                        // setTint(-1, 1000, 0).
                        switch(nextAction - 1) {
                            case 0:
                                Game.vibrate(3, 1000);
                                break;
                            case 1:
                                Game.vibrate(3, 0);
                                break;
                            case 2:
                                Game.setVolume(10000);
                                break;
                            case 3:
                                Game.setVolume(0);
                                break;
                            case 4:
                                Game.setTint(-1, 1000, 0);
                                break;
                            case 5:
                                Game.setTint(1, 1000, 0);
                                break;
                            case 6:
                                Game.setTint(-1, 1000, 16777215);
                                break;
                            case 7:
                                Game.setTint(1, 1000, 16777215);
                                break;
                        }
                        // A negative byte in the record means no pending direction, stored as -1.
                        if(hasPending) {
                            Game.pendingDir = pending;
                        } else {
                            Game.pendingDir = -1;
                        }
                    }
                    setAction(nextAction);
                }
                break;
            }
            // Stops the search when sceneTime is past the last keyframe or strictly between the
            // current keyframe and the next one.
            if((Game.sceneTime > Game.readShort(data[data.length - 9 + 0], data[data.length - 9 + 0 + 1])) || (Game.sceneTime > Game.readShort(data[offset + 0], data[offset + 0 + 1]) && Game.sceneTime < Game.readShort(data[offset + 9 + 0], data[offset + 9 + 0 + 1]))) {
                break;
            }
            // Earlier than the current keyframe: step back. Going before the first keyframe hides
            // the actor and parks frameStep at 0.
            if(Game.sceneTime < Game.readShort(data[offset + 0], data[offset + 0 + 1])) {
                frameStep--;
                if(frameStep < 0) {
                    clearFlag(16);
                    frameStep = 0;
                    return;
                }
                continue;
            }
            // At or past the next keyframe: step forward and test again.
            if(Game.sceneTime >= Game.readShort(data[offset + 9 + 0], data[offset + 9 + 0 + 1])) {
                frameStep++;
            }
        }
        // Interpolates only when a next keyframe exists. Example: keyframes at time 10 with x 0
        // and time 12 with x 60 give span 6; at sceneTick 33, elapsed is 3 and x is 0 + 60*3/6 =
        // 30, with integer division.
        if(frameStep < count - 1) {
            short startX = Game.readShort(data[offset + 4], data[offset + 4 + 1]);
            short startY = Game.readShort(data[offset + 6], data[offset + 6 + 1]);
            short endX = Game.readShort(data[offset + 4 + 9], data[offset + 4 + 9 + 1]);
            short endY = Game.readShort(data[offset + 6 + 9], data[offset + 6 + 9 + 1]);
            int span = (Game.readShort(data[offset + 9 + 0], data[offset + 9 + 0 + 1]) - Game.readShort(data[offset + 0], data[offset + 0 + 1])) * 3;
            int elapsed = Game.sceneTick - Game.readShort(data[offset + 0], data[offset + 0 + 1]) * 3;
            attrs[8] = (short) (startX + (endX - startX) * elapsed / span);
            attrs[9] = (short) (startY + elapsed * (endY - startY) / span);
        }
    }

    /**
     * Keeps counters[4] in [0, counters[5]] and counters[6] in [0, counters[7]].
     */
    public final void clampCounters() {
        if(counters[4] < 0)
            counters[4] = 0;
        else
        if(counters[4] > counters[5])
            counters[4] = counters[5];
        if(counters[6] < 0)
            counters[6] = 0;
        else
        if(counters[6] > counters[7]) {
            counters[6] = counters[7];
        }
    }

    public final boolean isIdle() {
        return animPos[0] == 0 && animPos[1] == 0;
    }

    /**
     * With a direction, moves counters[2] pixels: 0 is -x, 1 is +x, 2 is -y, 3 is +y, 4 is -x-y, 5
     * is +x-y, 6 is -x+y and 7 is +x+y. An axis whose step would reach a map edge stays put. With
     * -1, it adds dx and dy instead.
     */
    public final boolean move(int direction, int dx, int dy) {
        short startX = attrs[8];
        short startY = attrs[9];
        posX = startX;
        posY = startY;
        // Freeing the actor's own layer-1 cell keeps it from blocking itself; the saved value is
        // written back at the start cell at the end.
        int savedCell = Game.map.getCell((byte) 1, startX, startY);
        Game.map.putCell((byte) 1, startX, startY, (byte) -1);
        if(direction != -1) {
            short step = counters[2];
            switch(direction) {
                case 0:
                    if(posX > step) {
                        posX -= step;
                    }
                    break;
                case 1:
                    if(posX < Game.map.getPixelWidth() - step) {
                        posX += step;
                    }
                    break;
                case 2:
                    if(posY > step) {
                        posY -= step;
                    }
                    break;
                case 3:
                    if(posY < Game.map.getPixelHeight() - step) {
                        posY += step;
                    }
                    break;
                case 4:
                    if(posY > step) {
                        posY -= step;
                    }
                    if(posX > step) {
                        posX -= step;
                    }
                    break;
                case 5:
                    if(posY > step) {
                        posY -= step;
                    }
                    if(posX < Game.map.getPixelWidth() - step) {
                        posX += step;
                    }
                    break;
                case 6:
                    if(posY < Game.map.getPixelHeight() - step) {
                        posY += step;
                    }
                    if(posX > step) {
                        posX -= step;
                    }
                    break;
                case 7:
                    if(posY < Game.map.getPixelHeight() - step) {
                        posY += step;
                    }
                    if(posX < Game.map.getPixelWidth() - step) {
                        posX += step;
                    }
                    break;
            }
        } else {
            posX += dx;
            posY += dy;
            // Out-of-range positions are pulled 8 pixels inside the map: for a map 320 wide, x 325
            // becomes 312 and x -3 becomes 8.
            if(posX <= 0)
                posX = 8;
            else
            if(posX >= Game.map.getPixelWidth())
                posX = (short) (Game.map.getPixelWidth() - 8);
            if(posY <= 0)
                posY = 8;
            else
            if(posY >= Game.map.getPixelHeight()) {
                posY = (short) (Game.map.getPixelHeight() - 8);
            }
        }
        boolean blockedX = false;
        boolean blockedY = false;
        // When attrs[4] is 100, all map and actor blocking is skipped.
        if(attrs[4] != 100) {
            if(attrs[8] != posX) {
                boolean mapBlockedX = false;
                boolean actorBlockedX = false;
                // Each axis is tested with the other coordinate still at its old value, since
                // nothing is committed until later.
                mapBlockedX = Game.map.isBlocked(posX, attrs[9]);
                if(!mapBlockedX)
                    actorBlockedX = moveAndCheck(true, posX - attrs[8]);
                actorBlockedX = actorBlockedX || mapBlockedX;
                blockedX = actorBlockedX;
            }
            if(attrs[9] != posY) {
                boolean mapBlockedY = false;
                boolean actorBlockedY = false;
                mapBlockedY = Game.map.isBlocked(attrs[8], posY);
                if(!mapBlockedY)
                    actorBlockedY = moveAndCheck(false, posY - attrs[9]);
                actorBlockedY = actorBlockedY || mapBlockedY;
                blockedY = actorBlockedY;
            }
        }
        // A SwordUnit whose candidate point lies outside Game.screenBounds cannot move on either
        // axis.
        if(this instanceof SwordUnit) {
            if(!GameMath.isInsideFrame(posX, posY, Game.screenBounds)) {
                blockedX = true;
                blockedY = true;
            }
        }
        if(!blockedX)
            setPosition(posX, attrs[9]);
        if(!blockedY) {
            setPosition(attrs[8], posY);
        }
        Game.map.putCell((byte) 1, startX, startY, (byte) savedCell);
        // True when at least one axis was not blocked. An axis that did not change counts as
        // unblocked, so a zero-length move returns true.
        return !blockedX || !blockedY;
    }

    public boolean takeHit(Actor other, int direction) {
        return true;
    }

    public short getTargetId() {
        return -1;
    }

    public final void startMove(int x, int y, int endDir) {
        moveTargetX = (short) x;
        moveTargetY = (short) y;
        moveEndDir = (short) endDir;
        moveBlockedCount = 0;
        // State 100 is the one that think sends to onState100.
        setState((short) 100);
        setFlag(2048);
        activeMoveCount += 1;
    }

    public short[] getCollisionBox() {
        // Frame box of kind 1. When flipped, the x edges are mirrored, so [-5, -20, 8, 0] becomes
        // [-8, -20, 5, 0], then the box is moved to the actor's position.
        short[] box = Game.animations[attrs[6]].getFrameBox((byte) 1, attrs[7], animPos[0]);
        // The condition is false only when both x edges are zero, and then there is nothing to
        // mirror.
        if((box[0] != 0 || box[0] != box[2]) && attrs[16] == 1) {
            short left = box[0];
            box[0] = (short) (-box[2]);
            box[2] = (short) (-left);
        }
        GameMath.moveRect(box, attrs[8], attrs[9]);
        // A box whose x edges are equal and whose y edges are equal is treated as no box.
        return (box[0] != box[2] || box[1] != box[3]) ? box : null;
    }

    /**
     * Each call raises every message: numeric strings starting with "-" or "+" by 2 and plain text
     * by 1. An entry is removed and put back at the same index until its offset reaches 30; then
     * it is dropped, and i-- keeps the following entry from being skipped.
     */
    public final void drawMessages(Graphics g, int sx, int sy) {
        for(int i = 0; i < messages.size(); i++) {
            String msg[] = (String[]) messages.elementAt(i);
            int offset = Integer.parseInt(msg[1]);
            if(msg[0].startsWith("-")) {
                offset += 2;
                // Width is the character count times 4 and the box is twice that, centred on sx.
                // For "+25", len is 12 and the box runs from sx-12 with width 24.
                int len = String.valueOf(msg[0]).length() << 2;
                GameMath.drawNumbers(g, Game.fontNormal, String.valueOf(msg[0]), new int[] {
                        0,
                        sx - len,
                        (sy - 50) - offset - 8,
                        len << 1,
                        8
                }, 8, 10);
            } else if(msg[0].startsWith("+")) {
                offset += 2;
                int len = String.valueOf(msg[0]).length() << 2;
                GameMath.drawNumbers(g, Game.fontBold, String.valueOf(msg[0]), new int[] {
                        0,
                        sx - len,
                        (sy - 50) - offset - 13,
                        len << 1,
                        13
                }, 12, 15);
            } else {
                offset += 1;
                if(offset > 0)
                    GameMath.drawOutlinedText(g, msg[0], sx, (sy - 20) - offset, 33, 15776265, 0);
            }
            messages.removeElementAt(i);
            if(offset < 30) {
                msg[1] = String.valueOf(offset);
                messages.insertElementAt(msg, i);
            } else {
                i--;
            }
        }
    }

    public final void drawLockIcon(Graphics g, int sx, int sy) {
        // The lock id is cleared once Game.drawIcon reports true.
        if(lockId != -1 && Game.drawIcon(g, (byte) 0, lockId, sx, sy)) {
            setLockId(-1);
        }
    }

    public final void drawHighlight(Graphics g, int sx, int sy) {
        boolean isNPCStopped = false;
        if(effectSlots.size() > 0) {
            int maxState = -1;
            // Iterating backwards lets entries be removed without shifting the ones not yet
            // visited. Entries whose actor state is 100 are dropped.
            for(int k = effectSlots.size() - 1; k >= 0; k--) {
                int state = Game.actorStates[Integer.parseInt((String) effectSlots.elementAt(k))];
                if(state == 100) {
                    effectSlots.removeElementAt(k);
                    continue;
                }
                if(state > maxState) {
                    maxState = state;
                }
            }

            // Any remaining entry draws an icon and suppresses the message marker below.
            if(maxState != -1) {
                isNPCStopped = true;
                if(maxState == 0) {
                    Game.drawIcon(g, (byte) 0, -1, sx, sy);
                } else if(maxState > 0 && maxState < 99) {
                    Game.drawIcon(g, (byte) 0, -1, sx, sy);
                } else if(maxState == 99) {
                    Game.drawIcon(g, (byte) 0, -1, sx, sy);
                }
            }
        }

        if(!isNPCStopped) {
            sy += 5;
            // The marker is drawn only when the player is within a Manhattan distance under 104;
            // for example, dx 60 and dy 40 give 100, which draws.
            if(hasMessage && Math.abs(Game.player.attrs[8] - attrs[8]) + Math.abs(Game.player.attrs[9] - attrs[9]) < 104) {
                Game.drawIcon(g, (byte) 0, -1, sx, sy);
            }
        }
    }

    public void onState1() {}

    public void onState6() {}

    public void onState8() {}

    public void onState100() {}

    public void loadAnimRange() {
        // Frames do not advance for group bit 1 or while flag 4096 holds the last frame.
        if(!hasGroupFlag(1) && !hasFlag(4096)) {
            short animId = attrs[6];
            short action = attrs[7];
            if(animId >= 0 && action >= 0) {
                SpriteAnimation animation = Game.animations[animId];
                if(animation != null) {
                    animation.advanceFrame(action, animPos);
                }
            }
        }
    }

    public boolean think() {
        // States other than 0, 1, 6, 8 and 100 do nothing; the method always returns false.
        switch(attrs[3]) {
            default: break;
            case 0: onIdle(); break;
            case 1: onState1(); break;
            case 6: onState6(); break;
            case 8: onState8(); break;
            case 100: onState100(); break;
        }
        return false;
    }

    public short[] getHitBox() {
        // Same as getCollisionBox, but reads frame box kind 2.
        short[] box = Game.animations[attrs[6]].getFrameBox((byte) 2, attrs[7], animPos[0]);
        if((box[0] != 0 || box[0] != box[2]) && attrs[16] == 1) {
            short left = box[0];
            box[0] = (short) (-box[2]);
            box[2] = (short) (-left);
        }
        GameMath.moveRect(box, attrs[8], attrs[9]);
        return (box[0] != box[2] || box[1] != box[3]) ? box : null;
    }

    public int getMoveStep() {
        SpriteAnimation anim = Game.animations[attrs[6]];
        // A missing animation prints the class id and falls back to a step of 3.
        if(anim == null) {
            System.out.println(attrs[0]);
            return 3;
        }
        return anim.getMoveStep(attrs[7]);
    }

    public int getStepY() {
        return Game.animations[attrs[6]].getStepY(attrs[7]);
    }

    public int getHitType() {
        return Game.animations[attrs[6]].getHitType(attrs[7], animPos[0]);
    }

    public final int getSkipTicks() {
        return Game.animations[attrs[6]].getSkipTicks(attrs[7], animPos[0]);
    }

    public final int getFrameTotal() {
        return Game.animations[attrs[6]].getTotalTicks(attrs[7]);
    }

    public final int getElapsedTicks() {
        return Game.animations[attrs[6]].getElapsedTicks(attrs[7], animPos);
    }

    public boolean checkFrame() {
        // The event runs on every call, but true is returned only on the first tick of a frame
        // (animPos[1] is 0) with an event id from 1 to 7.
        int eventId = Game.animations[attrs[6]].getHitPower(attrs[7], animPos[0]);
        triggerEvent(eventId);
        return animPos[1] == 0 && (eventId > 0 && eventId < 8);
    }

    public boolean isAnimDone() {
        // True only on the first tick of a frame for which the animation reports a slot.
        boolean done = Game.animations[attrs[6]].hasSlot(attrs[7], animPos[0]);
        return (animPos[1] == 0 && done);
    }

    public final void initAnimRange() {
        // Jumps to the last tick of the last frame and sets 4096 to freeze it. With 5 frames and a
        // last duration of 4, animPos becomes {4, 3}.
        SpriteAnimation anim = getAnimation();
        int max = anim.getSequenceLength(attrs[7]);
        int next = anim.getDuration(attrs[7], max - 1);
        next--;
        animPos[0] = (short) (max - 1);
        animPos[1] = (short) (next);
        setFlag(4096);
    }

    public final boolean isColliding() {
        short[] box = getCollisionBox();
        // True only when a box exists and its first x edge is greater than its second, or its
        // first y edge is greater than its second.
        return box != null && (box[0] - box[2] > 0 || box[1] - box[3] > 0);
    }

    public final boolean isNear(Actor t) {
        // Compares only y, within 12 pixels; x is ignored.
        return Math.abs(t.attrs[9] - attrs[9]) <= 12;
    }

    public final void nudgeByPush() {
        // Swaps the frame's push value in as the step size, moves along attrs[15], then restores
        // the step size; a push of 0 does nothing.
        short push = (short) getPush();
        if(push != 0) {
            short savedStep = counters[2];
            counters[2] = push;
            move(attrs[15], 0, 0);
            counters[2] = savedStep;
        }
    }

    public final void addHealth(int amount) {
        // Example: 90 + 30 with counters[5] at 100 clamps to 100.
        counters[4] += amount;
        clampCounters();
    }

    public final void addEnergy(int amount) {
        // In editor mode, negative amounts are ignored, so counters[6] only goes up.
        if(amount >= 0 || !Game.editorMode) {
            counters[6] += amount;
        }
        clampCounters();
    }

    public final boolean hasFlag(int flag) {
        return (attrs[2] & flag) != 0;
    }

    /**
     * Same as move, but takes only a direction. -1 leaves the position unchanged, and the blocking
     * checks always use the start coordinates.
     */
    public final boolean moveStep(int direction) {
        short startX = attrs[8];
        short startY = attrs[9];
        posX = startX;
        posY = startY;
        int savedCell = Game.map.getCell((byte) 1, startX, startY);
        Game.map.putCell((byte) 1, startX, startY, (byte) -1);
        if(direction != -1) {
            short step = counters[2];
            switch(direction) {
                case 0: {
                    if(posX > step) {
                        posX -= step;
                    }
                    break;
                }
                case 1: {
                    if(posX < Game.map.getPixelWidth() - step) {
                        posX += step;
                    }
                    break;
                }
                case 2: {
                    if(posY > step) {
                        posY -= step;
                    }
                    break;
                }
                case 3: {
                    if(posY < Game.map.getPixelHeight() - step) {
                        posY += step;
                    }
                    break;
                }
                case 4: {
                    if(posY > step) {
                        posY -= step;
                    }

                    if(posX > step) {
                        posX -= step;
                    }
                    break;
                }
                case 5: {
                    if(posY > step) {
                        posY -= step;
                    }

                    if(posX < Game.map.getPixelWidth() - step) {
                        posX += step;
                    }
                    break;
                }
                case 6: {
                    if(posY < Game.map.getPixelHeight() - step) {
                        posY += step;
                    }

                    if(posX > step) {
                        posX -= step;
                    }
                    break;
                }
                case 7: {
                    if(posY < Game.map.getPixelHeight() - step) {
                        posY += step;
                    }

                    if(posX < Game.map.getPixelWidth() - step) {
                        posX += step;
                    }
                    break;
                }
            }
        }

        boolean blockedX = false;
        boolean blockedY = false;
        if(attrs[4] != 100) {
            if(startX != posX) {
                blockedX = Game.map.isBlocked(posX, startY);
                if(!blockedX) {
                    blockedX = moveAndCheck(true, posX - startX);
                }
            }

            if(startY != posY) {
                blockedY = Game.map.isBlocked(startX, posY);
                if(!blockedY) {
                    blockedY = moveAndCheck(false, posY - startY);
                }
            }
        }

        if(this instanceof SwordUnit && !GameMath.isInsideFrame(posX, posY, Game.screenBounds)) {
            blockedX = true;
            blockedY = true;
        }

        if(!blockedX) {
            setPosition(posX, attrs[9]);
        }

        if(!blockedY) {
            setPosition(attrs[8], posY);
        }

        Game.map.putCell((byte) 1, startX, startY, (byte) savedCell);
        return !blockedX || !blockedY;
    }

    public final void syncDirection() {
        attrs[15] = dir;
    }

    public void syncMoveType() {
        attrs[16] = moveType;
    }

    public final void setEffect(int slot, short animId, short action, int worldX, int worldY, byte loops) {
        // Ignores slot -1 and empty slots; the existing Effect object is refilled, not replaced.
        if(slot != -1) {
            Effect effect = effects[slot];
            if(effect != null) {
                effect.animId = animId;
                effect.action = action;
                effect.reset();
                effect.worldX = worldX;
                effect.worldY = worldY;
                effect.atWorldPos = false;
                effect.loopsLeft = loops;
            }
        }
    }

    public void setState(short statusId) {
        // prevStatus and prevState both take the old attrs[3]. The timer resets, and
        // onStateChanged runs after the new state is stored.
        this.statusId = statusId;
        this.prevStatus = attrs[3];
        prevState = attrs[3];
        attrs[3] = statusId;
        stateTimer = 0;
        onStateChanged();
    }

    public void setPosition(short x, short y) {
        // Writes the position only; the bounds rectangle is not moved here.
        attrs[8] = x;
        attrs[9] = y;
    }

    public void render(Graphics g, int sx, int sy) {
        SpriteAnimation animation = getAnimation();

        // 动画资源检查
        if (animation == null) {
            return;
        }

        // Group bit 4 draws with the per-actor colors; otherwise the layers are drawn plainly.
        // Both mirror when attrs[16] is 1.
        if (hasGroupFlag(4)) {
            animation.drawAtWithState(
                    g,
                    attrs[7],       // 当前动作
                    animPos[0],   // 当前帧
                    sx,             // 屏幕X坐标
                    sy,             // 屏幕Y坐标
                    attrs[16] == 1, // 水平翻转标志
                    colors
            );
        } else {
            animation.drawLayers(
                    g,
                    attrs[7],
                    animPos[0],
                    sx,
                    sy,
                    attrs[16] == 1
            );
        }

        // 浮动文字渲染
        if (!hasFlag(8192)) {
            // Flag 8192 hides messages, the lock icon and the highlight. The icons sit 50 and 55
            // pixels above the draw point.
            drawMessages(g, sx, sy);

            // 锁定图标（-50偏移）
            drawLockIcon(g, sx, sy - 50);

            // 状态图标（-55偏移）
            drawHighlight(g, sx, sy - 55);
        }
    }

    public int getPush() {
        // Push value for the current action and frame, used by nudgeByPush.
        return Game.animations[attrs[6]].getPush(attrs[7], animPos[0]);
    }
}
