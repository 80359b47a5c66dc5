/*
 * Plays a looping animation a set number of times, either at a fixed world position relative to
 * the camera or at an offset from the caller's coordinates. Each draw call advances and renders
 * one frame and reports true once the requested loops are done or none were set.
 */
package app.anim;

import gd.android.display.Graphics;

public final class Effect {
    public short[] animPos;
    short animId;
    short action;
    int worldX;
    int worldY;
    int phase;
    int offsetX;
    int offsetY;
    boolean atWorldPos;
    public int loopsLeft;

    /**
     * The defaults are overwritten: action 31, world position (570, 35), phase 100 and no loops,
     * so nothing is drawn until loopsLeft is set.
     */
    public Effect(short animId) {
        this.animPos = new short[2];
        this.animId = 0;
        this.action = 0;
        this.worldX = -100;
        this.worldY = -100;
        this.phase = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.animId = animId;
        this.action = 31;
        this.reset();
        this.worldX = 570;
        this.worldY = 35;
        this.offsetX = 0;
        this.offsetY = 0;
        this.atWorldPos = false;
        this.loopsLeft = 0;
        this.phase = 100;
    }

    public final void reset() {
        this.animPos[1] = 0;
        this.animPos[0] = 0;
    }

    /**
     * Returns true when loopsLeft is 0; a phase other than 100 returns false without drawing. A
     * loop ends when advanceFrame brings the position back to 0,0, so loopsLeft 2 draws two full
     * cycles; a negative count moves away from 0 and keeps playing.
     */
    public final boolean draw(Graphics g, int x, int y) {
        boolean finished;
        
        finished = true;
        if (this.loopsLeft != 0) {
            if (this.phase == 100) {
                Game.animations[this.animId].advanceFrame(
                        this.action, this.animPos);

                // A drawing failure is printed and swallowed, so the frame still counts toward
                // finishing the loop.
                try {
                    SpriteAnimation anim = Game.animations[this.animId];
                    if (this.atWorldPos) {
                        anim.drawLayers(g, 
                                this.action, 
                                this.animPos[0], 
                                this.worldX - Game.cameraX, 
                                this.worldY - Game.cameraY,false);
                    } else {
                        anim.drawLayers(g, 
                                this.action, 
                                this.animPos[0], 
                                x + this.offsetX, 
                                y + this.offsetY, 
                                false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (this.animPos[0] == 0 && this.animPos[1] == 0) {
                    this.loopsLeft--;

                    if (this.loopsLeft == 0) {
                        return true;
                    }
                }
            }
            finished = false;
        }

        return finished;
    }
}
