/*
 * An invisible actor that groups up to 127 child actor ids. start locks its area, plays a cue,
 * enables type-0 children and registers itself as Game.activeWave. While flag 8 is set, each think
 * call advances stateTimer, releases children by their trigger type 1..4, then tests the end
 * conditions: no live child still has flag 512 (reason 0), or one of two tick countdowns runs out
 * (reasons 1 and 2). On end it may reset enemies, sets 16384, and lingers for counters[28] ticks
 * before it clears render flags and marks itself 8192.
 */
package app.anim;

import gd.android.display.Graphics;

// 波次控制器
public final class WaveController extends Actor {
    public byte endReason;  // 结束原因: -1 未结束, 0 全部倒下, 1/2 计时到
    private short[] children;  // 子对象 ID
    private short childCount;

    public WaveController() {
        // Fixed capacity; addChild ignores any child past the 127th.
        this.children = new short[127];
    }

    // 添加子对象
    public final void addChild(Actor child) {
        short id = child.attrs[1];
        if (this.childCount < 127) {
            this.children[this.childCount++] = id;
        }
    }

    // 更新所有子对象状态
    public final void tickChildren(boolean checkEnabled) {
        int i = 0;
        while (i < this.childCount) {
            Actor child = Game.findActor(this.children[i]);
            if (child != null) {
                boolean skip = child.hasFlag(8192) || child.hasFlag(8) || child.hasFlag(16);
                if (!skip && (!checkEnabled || child.attrs[17] == 1)) {
                    switch (child.attrs[17]) {
                        case 1:  // 进入可视区域
                            if (GameMath.rectsOverlap(Game.viewRect, child.getBounds())) {
                                child.setRenderFlags();
                            }
                            break;
                        case 2: {
                            Actor trigger = Game.findActor(child.attrs[19]);
                            if (trigger != null && trigger.hasFlag(8192)) {
                                child.setRenderFlags();
                            }
                            break;
                        }
                        case 3:
                            // The delay in attrs[18] is scaled by 1000 / Game.frameTime into
                            // ticks, e.g. 5 with frameTime 50 gives 100 ticks of stateTimer.
                            if (this.stateTimer >= child.attrs[18] * 1000 / Game.frameTime) {
                                child.setRenderFlags();
                            }
                            break;
                        case 4: {
                            Actor trigger = Game.findActor(child.attrs[19]);
                            // Released once the trigger's counters[4] falls below attrs[18].
                            if (trigger != null && trigger.counters[4] < child.attrs[18]) {
                                child.setRenderFlags();
                            }
                            break;
                        }
                    }
                }
            }
            ++i;
        }
    }

    public final boolean think() {
        if (this.hasFlag(8) && !this.activate()) {  // 激活状态
            ++this.stateTimer;
            this.tickChildren(false);  // 更新子对象

            // A positive counters[28] means the wave has already ended and is counting down its
            // linger.
            if (this.counters[28] > 0) {
                --this.counters[28];
                if (this.counters[28] == 0) {
                    if (this.counters[21] == 1) {  // 完成时消亡所有子对象
                        for (int i = 0; i < this.childCount; ++i) {
                            Actor child = Game.findActor(this.children[i]);
                            if (child != null) child.clearRenderFlags();
                        }
                    }
                    this.clearRenderFlags();
                    this.setFlag(8192);  // 标记消亡
                    return true;
                }
            } else {
                // counters[25] and [26] are the remaining ticks of the two timers, loaded in start
                // from [22] and [23].
                if (this.counters[25] > 0) --this.counters[25];
                if (this.counters[26] > 0) --this.counters[26];
                this.endReason = -1;

                // 检查所有敌人是否被击败
                boolean allDown = false;
                // With no children, allDown stays false, so only a timer can end an empty wave.
                if (this.childCount != 0) {
                    allDown = true;
                    int i = 0;
                    while (i < this.childCount) {
                        Actor child = Game.findActor(this.children[i]);
                        if (child != null && !child.hasFlag(8192) && child.hasFlag(512)) {
                            allDown = false;
                            break;
                        }
                        ++i;
                    }
                }

                if (allDown) this.endReason = 0;
                else if (this.counters[22] > 0 && this.counters[25] == 0) this.endReason = 1;
                else if (this.counters[23] > 0 && this.counters[26] == 0) this.endReason = 2;

                if (this.endReason == -1) return false;
                if (this.counters[21] == 1) {  // 重置敌人状态
                    for (int i = 0; i < this.childCount; ++i) {
                        Actor child = Game.findActor(this.children[i]);
                        if (child != null && !child.hasFlag(8192)) {
                            if (child instanceof Enemy) child.setState((short) 12);
                            if (child instanceof ChaserMonster) child.setState((short) 7);
                        }
                    }
                }

                // The linger lasts at least one tick, e.g. attrs[21] of 2 at frameTime 50 gives
                // 40.
                if (this.counters[27] <= 0) {
                    this.counters[28] = 1;
                } else {
                    this.counters[28] = this.counters[27];
                }
                this.setFlag(16384);
            }
        }
        return false;
    }

    // 开始本波次
    public final void start() {
        // Does nothing if the wave is already active (flag 8) or finished (flag 8192).
        if (this.hasFlag(8) || this.hasFlag(8192)) return;
        this.stateTimer = 0;
        this.counters[25] = this.counters[22];
        this.counters[26] = this.counters[23];

        // Builds the lock mask from four switches: attrs[23] gives 8, [24] gives 4, [25] gives 1
        // and [26] gives 2.
        int flags = 0;
        if (this.attrs[23] == 1) flags |= 8;
        if (this.attrs[24] == 1) flags |= 4;
        if (this.attrs[25] == 1) flags |= 1;
        if (this.attrs[26] == 1) flags |= 2;
        Game.lockArea(this.getBounds(), flags);

        // Cue 15 when counters[20] is 1; otherwise attrs[22] values 0..3 pick another cue, and
        // other values keep 15.
        int sfx = 15;
        if (this.counters[20] != 1) {
            switch (this.attrs[22]) {
                case 0: sfx = 14; break;
                case 1: sfx = 13; break;
                case 2: sfx = 11; break;
                case 3: sfx = 7; break;
            }
        }
        Game.playSound(sfx);

        // 激活所有子对象渲染
        for (int i = 0; i < this.childCount; ++i) {
            Actor child = Game.findActor(this.children[i]);
            if (child != null && !child.hasFlag(8192) && child.attrs[17] == 0) {
                child.setRenderFlags();
            }
        }
        this.setRenderFlags();
        Game.activeWave = this;
    }

    public final boolean canBeHit() { return false; }
    public final void init() {
        this.counters = new short[29];
        this.counters[19] = this.attrs[15];
        this.counters[20] = this.attrs[16];
        this.counters[21] = this.attrs[17];
        // Times are scaled by 1000 / Game.frameTime into ticks and cast to short, e.g. 30 at
        // frameTime 40 gives 750.
        this.counters[22] = (short)(this.attrs[18] * 1000 / Game.frameTime);
        this.counters[23] = (short)(this.attrs[19] * 1000 / Game.frameTime);
        this.counters[24] = this.attrs[20];
        this.counters[27] = (short)(this.attrs[21] * 1000 / Game.frameTime);
    }
    public final void onStateChanged() {}
    public final void setAttrs(short[] a) { super.setAttrs(a); }
    public final byte[][] getFrames() { return null; }
    public final void render(Graphics g, int screenX, int screenY) {}  // 不渲染
}
