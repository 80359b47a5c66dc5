package app.anim;

import gd.android.display.Canvas2;

public final class Effect {
    public short[] coords;
    short type;
    short frame;
    int targetX;
    int targetY;
    int phase;
    int offsetX;
    int offsetY;
    boolean useFixed;
    public int loopsLeft;

    public Effect(short type) {
        this.coords = new short[2];
        this.type = 0;
        this.frame = 0;
        this.targetX = -100;
        this.targetY = -100;
        this.phase = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.type = type;
        this.frame = 31;
        this.reset();
        this.targetX = 570;
        this.targetY = 35;
        this.offsetX = 0;
        this.offsetY = 0;
        this.useFixed = false;
        this.loopsLeft = 0;
        this.phase = 100;
    }

    public final void reset() {
        this.coords[1] = 0;
        this.coords[0] = 0;
    }

    public final boolean draw(Canvas2 g, int x, int y) {
        boolean b;
        
        b = true;
        if (this.loopsLeft != 0) {
            if (this.phase == 100) {
                Game.animations[this.type].advanceFrame(
                        this.frame, this.coords);

                try {
                    SpriteAnimation c = Game.animations[this.type];
                    if (this.useFixed) {
                        c.drawLayers(g, 
                                this.frame, 
                                this.coords[0], 
                                this.targetX - Game.cameraX, 
                                this.targetY - Game.cameraY,false);
                    } else {
                        c.drawLayers(g, 
                                this.frame, 
                                this.coords[0], 
                                x + this.offsetX, 
                                y + this.offsetY, 
                                false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (this.coords[0] == 0 && this.coords[1] == 0) {
                    this.loopsLeft--;

                    if (this.loopsLeft == 0) {
                        return true;
                    }
                }
            }
            b = false;
        }

        return b;
    }
}
