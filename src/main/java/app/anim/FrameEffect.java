/*
 * Keeps a static list of animated strips, sorted by ascending priority, that are tiled across a
 * 600-pixel-wide area and can scroll sideways. insertSorted builds each effect from a short record
 * and places it in the list. drawGroup walks the list for one group id and draws every copy of
 * each effect's animation. It then advances the animation frame and moves the scroll offset,
 * either by a constant step or by the change in a tracked value. advance wraps the offset so the
 * tiled copies keep covering the width.
 */
package app.anim;

import gd.android.display.Graphics;

import java.util.Enumeration;
import java.util.Vector;

public final class FrameEffect {

    /** 渲染组单位列表 */
    private static Vector effects = new Vector();

    /** 信息源 */
    private int source;

    /** 横向参数比例计数器 */
    private int interval;

    /** 横向单位间距 */
    private int spacing;

    private int slot;

    /** 横向渲染基准 */
    private int baseX;
    /** 纵向渲染位置 */
    private int baseY;

    /** 动画索引 */
    private int animIndex;
    /** 帧/动作 Id */
    private int seqId;

    /** 层级 */
    private int priority;

    /** 信息模式 */
    private int mode;

    /** 分组 */
    private int groupId;

    /** 横向滚动偏移 */
    private int scrollOffset;

    /** 纵向偏移 */
    private int shiftY;
    /** 最小重复横向渲染量 */
    private int repeatCount;

    /** 实际重置比例计数器的残余数值 */
    private int residual;

    /** 渲染讯息 */
    private short[] frameState = new short[2];

    /** 最后判断值 */
    private int lastValue = -1;

    private int lastIndex = -1;

    // 构造方法

    private FrameEffect() {}

    /** 清除列表 */
    public static void clearAll() {
        effects.removeAllElements();
    }


    /** 动画位移 */
    private void advance(int step) {
        // The offset is kept in a window where the strip of repeatCount tiles still covers 0..600,
        // so advance relies on drawGroup having set repeatCount first and on spacing being
        // nonzero.
        scrollOffset += step;

        // 正向检测从负数到0的水平位置变换
        if (step >= 0) {
            if (scrollOffset > 0) {
                // Moving right: with spacing 100, an offset of -20 stepped by 30 becomes 10, which
                // wraps to 10 % 100 - 100 = -90, one tile left of where it was.
                scrollOffset = (scrollOffset % spacing) - spacing;
            }
        }
        // 逆向检测数位 = 当前位移 + (渲染基准偏移 * 渲染数量)
        else {
            // Moving left: with spacing 100 and repeatCount 7, an offset of -160 gives a right
            // edge at 540, short of 600, so it becomes 600 - 60 + 100 - 700 = -60, whose right
            // edge is 640.
            int value = scrollOffset + (repeatCount * spacing);
            if (value < 600) {
                scrollOffset = (600 -
                        ((600 - value) % spacing)) + spacing - (repeatCount * spacing);
            }
        }
    }

    /** 渲染指定分组 */
    public static void drawGroup(Graphics g, int groupId) {

        final Enumeration items = effects.elements();

        while (items.hasMoreElements()) {
            final FrameEffect effect = (FrameEffect) items.nextElement();

            // 检查核群组单位渲染
            if (effect.groupId != groupId || effect.animIndex < 0) {
                continue;
            }

            // repeatCount adds one extra tile beyond what fills 600 pixels, so scrolling never
            // exposes a gap. For example, spacing 250 gives 1 + 2 + 1 = 4 copies.
            final SpriteAnimation anim = Game.animations[effect.animIndex];

            // 重复渲染铺满屏幕宽度
            effect.repeatCount = 1 + (600 / effect.spacing)
                    + (600 % effect.spacing > 0 ? 1 : 0);

            // 逐个渲染组件
            for (int i = 0; i < effect.repeatCount; i++) {
                // Each copy is spacing pixels to the right of the previous one, shifted by the
                // scroll offset and the camera offset. baseX is always 0 as set in insertSorted.
                anim.drawLayers(g, effect.seqId,
                        effect.frameState[0],
                        effect.baseX + (effect.spacing*i) + effect.scrollOffset + Game.cameraOffset[0],
                        effect.baseY + effect.shiftY + Game.cameraOffset[1], false);
            }
            // 刷新帧
            anim.advanceFrame((short) effect.seqId, effect.frameState);

            // 是否有移动
            switch (effect.mode) { // 0不移动 1匀速 2跟随角色属性或场景计时

                // 通用匀速飘动
                case 1:
                    // Mode 1 scrolls by interval every time the group is drawn, so the speed
                    // depends on the draw rate.
                    effect.advance(effect.interval);
                    break;

                // 跟随角色属性或场景计时飘动
                case 2:
                    // 跟随的角色
                    Actor host = null;
                    // 是否使用场景计时
                    boolean useSceneTicks = effect.source == 1;
                    // 0主角 1场景计时 >1其他角色
                    if (effect.source == 0) {
                        // source 0 follows the player, 1 follows Game.sceneTicks, and values above
                        // 1 index Game.actors; attribute 8 of the followed actor is the tracked
                        // value.
                        host = Game.player;
                    } else if (effect.source > 1) {
                        host = Game.actors[effect.source];
                    }
                    // 检查角色信息
                    if (host == null && !useSceneTicks) {
                        break;
                    }
                    // 设置初始值
                    if (effect.lastValue < 0) {
                        // The first reading only records a baseline, and no movement happens on
                        // that draw. lastValue starts at -1 to mark this case.
                        effect.lastValue = useSceneTicks
                                ? Game.sceneTicks
                                : host.attrs[8];
                        break;
                    }
                    // 移动量
                    final int current = useSceneTicks ? Game.sceneTicks : host.attrs[8];
                    // Only the change since the last draw matters, and the effect scrolls opposite
                    // to it.
                    final int move = (current - effect.lastValue);
                    effect.lastValue = current;

                    // 累计变化量
                    effect.residual += move;
                    // Interval here is a divisor, not a step. With interval 4, an accumulated 10
                    // scrolls by -2 and keeps 2. An accumulated -9 scrolls by 2 and keeps -1,
                    // because Java's % keeps the sign.
                    if (Math.abs(effect.residual) >= effect.interval) {
                        // 实际移动取净值
                        effect.advance(-(effect.residual / effect.interval));
                        // 保留数据
                        effect.residual = effect.residual % effect.interval;
                    }

                default:
                    // 其他类型不移动
                    break;
            }
        }
    }

    /** 按层级排序插入 */
    public static void insertSorted(short[] record) {

        // Fields are read from fixed positions in the record. Indices 18 to 21 give the interval,
        // spacing, slot and source, and 6, 7, 9 and 15 to 17 give the animation, sequence, y,
        // priority, mode and group.
        final FrameEffect effect = new FrameEffect();
        effect.interval = record[18];
        effect.spacing = record[19];
        effect.slot = record[20];
        effect.baseX = 0;
        effect.baseY = record[9];
        effect.animIndex = record[6];
        effect.seqId = record[7];
        effect.mode = record[16];
        effect.groupId = record[17];
        effect.priority = record[15];
        effect.source = record[21];

        boolean added = false;
        int order = 0;
        for (final Enumeration items = effects.elements(); items.hasMoreElements();) {
            final FrameEffect element = (FrameEffect) items.nextElement();

            // 层级检测
            if (effect.priority < element.priority) {
                // Strict less-than places the new effect after all existing entries of equal
                // priority, so effects with the same priority draw in the order they were added.
                effects.insertElementAt(effect, order);
                added = true;
                break;
            }

            order++;
        }

        if (!added) {
            effects.addElement(effect);
        }
    }
}
