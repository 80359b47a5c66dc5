/*
 * Turret has two states. In 0 it waits until the player stands inside its bounds, then faces the
 * player, copies attrs[15] into attrs[16] and switches to 1. In 1 it moves each tick in direction
 * attrs[15], adds the vertical step to a draw offset, and clears flags 8 and 16 once its position
 * leaves Game.viewRect.
 */
package app.anim;

import gd.android.display.Graphics;

// 炮台
public final class Turret extends WalkerMonster {
    private int drawOffsetY;
    public static final short[][] STATE_ACTIONS = new short[][]{new short[1], new short[]{1}};

    /**
     * The sprite is drawn drawOffsetY pixels below screenY, so the accumulated step shows even
     * where the y in attrs[9] differs.
     */
    public final void render(Graphics g, int screenX, int screenY) {
        SpriteAnimation anim = this.getAnimation();
        if (anim != null) {
            anim.drawLayers(g, this.attrs[7], this.animPos[0], screenX, screenY + this.drawOffsetY, this.attrs[16] == 1);
        }
    }

    public final void onStateChanged() {
        super.setAction(Turret.STATE_ACTIONS[this.attrs[3]][0]);
    }

    public final boolean think() {
        if (this.isAnimDone() && this.getPush() != 0) {
            this.counters[2] = (short) this.getPush();
        }

        if (this.activate()) return false;

        switch (this.attrs[3]) {
            case 0: {
                short[] area = this.getBounds();
                short playerX = Game.player.attrs[8];
                short playerY = Game.player.attrs[9];
                if (GameMath.isInsideFrame(playerX, playerY, area)) {
                    // Direction 1 when the player is to the left, otherwise 0.
                    if (playerX < this.attrs[8]) this.setDirection((short) 1);
                    else this.setDirection((short) 0);
                    this.attrs[16] = this.attrs[15];
                    this.setState((short) 1);
                }
                break;
            }
            case 1: {
                this.counters[2] = (short) this.getMoveStep();
                this.move(this.attrs[15], -1, -1);
                this.drawOffsetY += this.getStepY();
                if (!GameMath.isInsideFrame(this.attrs[8], this.attrs[9], Game.viewRect)) {
                    this.clearFlag(8);
                    this.clearFlag(16);
                }
                break;
            }
            default:
                // Any state other than 0 or 1 makes think return true.
                return true;
        }
        return false;
    }
}
