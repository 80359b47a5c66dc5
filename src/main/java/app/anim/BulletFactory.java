/*
 * Keeps a fixed pool of 40 projectiles. They are spawned from raw parameters or from weapon
 * templates, moved and hit-tested once per updateAll call, and registered for drawing by drawAll.
 * Each slot keeps most of its state in the data array, where data[0] is the slot index while the
 * bullet is live and -1 while the slot is free. Each live bullet also writes a marker into map
 * layer 3 at its position. In stage 0 a bullet flies until it hits something, lands, leaves the
 * world rect or stops at a cell; nextStage then either frees it or switches it to its follow-up
 * animation in stage 1.
 */
package app.anim;

import gd.android.display.Graphics;

public final class BulletFactory {
    /**
     * Added to the state passed to setState on a hit (23 for swords, 13 for enemies).
     * spawnTemplate overwrites it, so every bullet's hits use the value from the latest template
     * spawn.
     */
    public static int effectOffset;
    public static int count; //shows count of active bullets
    /**
     * Filled once by the static block below; slots are reused rather than reallocated.
     */
    public static BulletFactory[] pool;
    /**
     * Lowest free slot index, or 40 when the pool is full. spawn moves it past occupied slots and
     * destroy lowers it, so every slot below it is in use.
     */
    private static int freeIndex;

    private String name;
    public int ticks;
    /**
     * Slots: 0 index or -1, 1 stage, 2 flags, 3 animation set, 4 current anim, 5 follow-up anim
     * (-1 ends the bullet), 6/7 map x/y, 8 height, 9 to 11 velocity x/y/z, 14 damage, 16 the spawn
     * preDelay kept for landings.
     */
    public int[] data;
    /**
     * Animation position advanced by advanceFrame; vel[0] selects the frame used both for the hit
     * box and for drawing.
     */
    public short[] vel;
    /**
     * curX/curY hold the position computed in each update. frames counts updates since the last
     * setMotion and scales each step.
     */
    int frames, curX, curY, prevX, hits;
    private boolean bounced;
    private Actor owner;
    /**
     * preDelay counts down once per update while it is non-negative. bounces above 0 keeps gravity
     * running while the bullet is above ground.
     */
    private int preDelay, bounces;
    /**
     * Rows are indexed by spawnTemplate's templateID. A preDelay of -1 starts no countdown, and
     * column 2 is a speed whose sign spawnTemplate sets from mirror.
     */
    public static final byte[][] weaponData;
    
    static {        
        BulletFactory.effectOffset=0;
        
        // animID, nextAnim, velX, velY, velZ, preDelay, damage, effectOffset
        weaponData = new byte[][]{
            //0
            {
                0, 1, 12, 0, 0, -1, 127, 2,
            },
            //1
            {
                2, 3, 12, 0, 0, -1, 100, 0,
            },
            //2
            {
                4, 5, 12, 0, 0, -1, 0, 0,
            },
            //3
            {
                6, 7, 12, 0, 4, 0, 20, 6,
            },
            //4
            {
                8, 9, 12, 0, 0, -1, 0, 2,
            },
            //5
            {
                10, 11, 12, 0, 0, -1, 0, 0,
            },
            //6
            {
                34, 35, 0, 12, 0, 4, 8, 2,
            },
        };
    }
    
    public BulletFactory() {
        this.ticks = 0;
        this.data = new int[17];
        this.vel = new short[2];
    }

    /**
     * Takes the slot at freeIndex and fills it from the arguments. It returns null without
     * changing anything when all 40 slots are in use, or when flag bit 2 is set and map layer 1
     * holds a non-negative cell at (x, y).
     */
    public static BulletFactory spawn(
            String name,
            int bulletFlags,
            int sprite, int animID, int nextAnim, int x, int y, int height, int velx, int vely, int velZ, int preDelay,
            Actor owner, int damage) {

        int newID;
        BulletFactory newBullet = null;

        if (freeIndex == 40) {
            return null;
        }

        if ((bulletFlags & 2) == 2) {
            if (Game.map.getCell((byte) 1, x, y) >= 0) {
                return null;
            }
        }

        newID = freeIndex;
        newBullet = BulletFactory.pool[newID];
        newBullet.name = name;
        newBullet.data[0] = newID;
        newBullet.data[1] = 0;
        newBullet.data[2] = bulletFlags;
        newBullet.data[3] = sprite;
        newBullet.data[4] = animID;
        newBullet.data[5] = nextAnim;
        newBullet.data[6] = x;
        newBullet.data[7] = y;
        newBullet.setMotion(height, velx, vely, velZ);
        newBullet.data[16] = preDelay;

        newBullet.hits = 0;
        newBullet.owner = owner;
        newBullet.preDelay = preDelay;

        // Marks the bullet on map layer 3 as index - 127, so slot 0 writes -127 and slot 39 writes
        // -88; a cell is cleared by writing 0.
        Game.map.putCell((byte) 3, newBullet.data[6], newBullet.data[7], (byte) (newBullet.data[0] - 127));

        // Moves freeIndex to the next free slot above the one just taken, stopping at 40 when none
        // is left.
        freeIndex++;
        while (freeIndex < 40) {
            if (BulletFactory.pool[freeIndex].data[0] < 0) {
                break;
            }
            freeIndex++;
        }

        count++;

        newBullet.data[14] = damage;
        newBullet.data[15] = 1;
        newBullet.bounces = 0;
        newBullet.bounced = false;
        // Only a bullet named "grenade" starts with a bounce, which lets gravity pull it down
        // while its height is positive even with zero vertical speed.
        if (name.equals("grenade")) {
            newBullet.bounces = 1;
        }

        return newBullet;
    }

    /**
     * The owner type picks the hit flags: 29 sets bits 1, 4, 8 and 16, an Enemy owner drops bit 8
     * (21) and a SwordUnit owner drops bit 4 (25). With mirror, bit 32 is added and the template
     * speed stays positive; otherwise it is negated, so row 0 flies at +12 mirrored and -12 not.
     */
    public static BulletFactory spawnTemplate(String name,
            int templateID, boolean mirror,
            int x, int y, int height,
            Actor owner) {
        
        int flags=0;
        
        if (owner instanceof Enemy) {
            flags = 29 - 8;
        } else if (owner instanceof SwordUnit) {
            flags = 29 - 4;
        } else {
            flags = 29;
        }
        
        // Set before spawning because checkHit reads this shared value for all bullets.
        BulletFactory.effectOffset= BulletFactory.weaponData[templateID][7];
        
        return BulletFactory.spawn(
                name, //name
                    mirror?(flags | 32):flags ,   //flags
                    Game.bulletSprite, //sprite id
                    BulletFactory.weaponData[templateID][0], //animID
                    BulletFactory.weaponData[templateID][1], //nextAnim
                    x, //x
                    y, //y
                    height, //height
                    mirror?BulletFactory.weaponData[templateID][2]:-BulletFactory.weaponData[templateID][2], // xVel
                    BulletFactory.weaponData[templateID][3], // yVel
                    BulletFactory.weaponData[templateID][4], // zVel
                    BulletFactory.weaponData[templateID][5], // preDelay
                    owner, //owner
                    BulletFactory.weaponData[templateID][6]); //damage
    }

    /**
     * Frees every live slot through destroy, which clears their map markers and decrements count;
     * afterwards freeIndex is 0.
     */
    public static void destroyAll() {
        int i = 0;
        while (i < 40) {
            if (BulletFactory.pool[i].data[0] >= 0) {
                BulletFactory.pool[i].destroy();
            }
            i++;
        }
    } //destroyAll

    /**
     * Resetting frames to 0 makes the next step start again from a single frame's worth of
     * velocity.
     */
    private void setMotion(int height, int velX, int velY, int velZ) {
        data[8] = height;
        data[9] = velX;
        data[10] = velY;
        data[11] = velZ;
        this.frames = 0;
    }

    /**
     * Builds the hit box from the current animation frame, shifted up by the height, and tests it
     * against the target groups enabled by flag bits 4, 8 and 16. Targets must also be within one
     * tile height of the bullet's y (half of it for bit 16). Returns true if anything was hit.
     */
    private static boolean checkHit(BulletFactory bullet) {

        int m;
        boolean hit;
        Actor actor;
        short[] swordBox;
        short[] box;

        box = Game.animations[bullet.data[3]].getFrameBox((byte) 2, bullet.data[4], bullet.vel[0]);
        GameMath.moveRect(box, bullet.data[6], bullet.data[7] - bullet.data[8]);
        hit = false;

        //swords check
        if ((bullet.data[2] & 4) == 4) {
            // The sword loop does not stop at the first match, so one bullet can hit several
            // swords in a single update.
            for (m = 0; m < Game.swords.length; ++m) {
                swordBox = Game.swords[m].getCollisionBox();
                if (Math.abs(Game.swords[m].attrs[9] - bullet.data[7]) < Game.map.getTileHeight() && GameMath.rectsOverlap(box, swordBox)
                        && Game.swords[m].canBeHit()) {
                    //dir
                    if (bullet.data[9] > 0) {
                        // Facing follows the sign of the x velocity; a zero velocity takes the
                        // else branch.
                        Game.swords[m].dir = SwordUnit.toBit((short) 0);
                    } else {
                        Game.swords[m].dir = SwordUnit.toBit((short) 1);
                    }

                    Game.swords[m].setState((short) (BulletFactory.effectOffset+23));
                    Game.swords[m].takeHit(bullet.owner, bullet.data[14]);
                    hit = true;
                }
            }
        }

        if ((bullet.data[2] & 8) == 8) {
            // Only the first overlapping Enemy is handled. In stage 1 that match still ends the
            // loop, but deals no damage and does not count as a hit.
            for (m = 0; m < Game.actorCount; ++m) {
                actor = Game.actors[Game.actorIds[m]];
                if (actor != null && !actor.hasFlag(8192) && actor.canBeHit()
                        && Math.abs(actor.attrs[9] - bullet.data[7]) < Game.map.getTileHeight() && GameMath.rectsOverlap(box, actor.getCollisionBox())
                        && actor instanceof Enemy) {
                    if (bullet.data[9] > 0) {
                        actor.dir = Actor.toBit((short) 1);
                    } else {
                        actor.dir = Actor.toBit((short) 0);
                    }
                    if (bullet.data[1] != 1) {
                        actor.setState((short) (BulletFactory.effectOffset+13));
                        actor.takeHit(bullet.owner, bullet.data[14]);
                        hit = true;
                    }
                    break;
                }
            }
        }

        if ((bullet.data[2] & 16) == 16) {
            for (m = 0; m < Game.actorCount; ++m) {
                actor = Game.actors[Game.actorIds[m]];
                // The tolerance is half a tile height, because >> binds tighter than <.
                if (actor != null && !actor.hasFlag(8192) && actor.canBeHit()
                        && Math.abs(actor.attrs[9] - bullet.data[7]) < Game.map.getTileHeight() >> 1 && GameMath.rectsOverlap(box, actor.getCollisionBox())) {
                    if (actor instanceof Soldier) {
                        if (bullet.data[9] > 0) {
                            actor.dir = Actor.toBit((short) 1);
                        } else {
                            actor.dir = Actor.toBit((short) 0);
                        }
                        actor.takeHit(bullet.owner, bullet.data[14]);
                        // The scan ends at the first Soldier or ChaserMonster hit; other
                        // overlapping actor types are passed over.
                        return true;
                    } else if (actor instanceof ChaserMonster) {
                        if (bullet.data[9] > 0) {
                            actor.dir = Actor.toBit((short) 1);
                        } else {
                            actor.dir = Actor.toBit((short) 0);
                        }
                        actor.takeHit(bullet.owner, bullet.data[14]);
                        return true;
                    }
                }
            }
        }

        return hit;
    }

    /**
     * Slots are processed from 39 down to 0. A slot freed during the pass is skipped by later
     * passes because its data[0] becomes -1.
     */
    public static void updateAll() {

        boolean landed;
        int m;

        for (m = 39; m >= 0; --m) {
            if (BulletFactory.pool[m].data[0] >= 0) {
                BulletFactory bullet = BulletFactory.pool[m];

                Game.animations[bullet.data[3]].advanceFrame((short) bullet.data[4], bullet.vel);
                bullet.ticks++;

                // A preDelay of 4 reaches -1 on the fifth update and moves the bullet to its next
                // stage; a spawn value of -1 never counts down.
                if (bullet.preDelay >= 0) {
                    bullet.preDelay--;
                    if (bullet.preDelay == -1) {
                        bullet.nextStage();
                    }
                }

                // In stage 1 the bullet stays in place and keeps dealing hits. It is freed once
                // advanceFrame brings its animation position back to 0,0.
                if (bullet.data[1] == 1) {

                    BulletFactory.checkHit(bullet);

                    if (bullet.vel[0] == 0 && bullet.vel[1] == 0) {
                        bullet.destroy();
                    }

                } else {
                    landed = false;

                    // A hit in stage 0 skips movement and falls through to nextStage below.
                    if (!BulletFactory.checkHit(bullet)) {
                        bullet.prevX = bullet.curX = bullet.data[6];
                        bullet.curY = bullet.data[7];
                        bullet.frames++;

                        if (bullet.data[9] != 0) { //x move
                            bullet.prevX = bullet.curX;
                            // The displacement is velocity times frames, so steps grow each
                            // update: at speed 12 the bullet moves 12, 24 and 36, a total of 72
                            // after three updates.
                            bullet.curX += (bullet.data[9] * bullet.frames);
                        }

                        if (bullet.data[10] != 0) { //y move
                            bullet.curY += (bullet.data[10] * bullet.frames);
                        }

                        //height under gravity
                        if (bullet.data[11] != 0 || (bullet.data[8] > 0 && bullet.bounces > 0)) {
                            // Height changes by velZ*f - 4*f*f per update, because the shift
                            // halves -8*f*f. With velZ 4 the change is 0 at f=1 and -8 at f=2.
                            bullet.data[8] += bullet.data[11] * bullet.frames + (-8 * bullet.frames * bullet.frames >> 1);
                            // The bullet lands when its height is at or below zero, or when
                            // applying the same change once more would bring it there.
                            if (bullet.data[8] <= 0 || bullet.data[11] * bullet.frames + (-8 * bullet.frames * bullet.frames >> 1) + bullet.data[8] <= 0) {
                                bullet.setMotion(0, 0, 0, 0);
                                landed = true;
                            }
                        }
                        if (landed) {
                            if (!bullet.bounced) {
                                bullet.bounced = true;
                                // The first landing starts a fixed rebound with height 30 and
                                // velocities 2, 2, 3. A later landing ends the stage if the spawn
                                // preDelay was -1; otherwise the bullet waits (data[16]*1000)/70
                                // updates, so 4 gives 57.
                                bullet.setMotion(30, 2, 2, 3);
                            } else {
                                if (bullet.data[16] == -1) {
                                    bullet.nextStage();
                                    continue;
                                } else {
                                    bullet.preDelay = (bullet.data[16] * 1000) / 70;
                                }
                            }
                        }

                        // Leaving Game.worldRect ends the stage at the last position that was
                        // inside.
                        if (!GameMath.isInsideFrame(bullet.curX, bullet.curY, Game.worldRect)) {
                            bullet.nextStage();
                            continue;
                        }

                        // The bullet keeps moving if flag bit 1 is set, or if bit 2 is set and the
                        // new cell is not blocked; otherwise it ends its stage without moving.
                        if ((bullet.data[2] & 1) != 1
                                && ((bullet.data[2] & 2) != 2 || Game.map.isBlocked(bullet.curX, bullet.curY))) {
                            bullet.nextStage();
                            continue;
                        }

                        // The old marker is cleared before the new one is written so the marker
                        // follows the bullet instead of leaving a trail.
                        Game.map.putCell((byte) 3, bullet.data[6], bullet.data[7], (byte) 0);
                        bullet.data[6] = bullet.curX;
                        bullet.data[7] = bullet.curY;
                        Game.map.putCell((byte) 3, bullet.data[6], bullet.data[7], (byte) (bullet.data[0] - 127));

                        continue;
                    }

                    //it hit someone
                    bullet.nextStage();
                }
            }
        }
    }

    /**
     * Registers each live bullet with EffectList by slot index, type 2 and map position, from slot
     * 39 down.
     */
    public static void drawAll() {
        for (int m = 39; m >= 0; --m) {
            if (BulletFactory.pool[m].data[0] >= 0) {
                BulletFactory bullet = BulletFactory.pool[m];
                EffectList.addNode((short) m, (byte) 2, (short) bullet.data[6],(short) bullet.data[7],(short) 0);
            }
        }
    }

    /**
     * A follow-up animation of -1 frees the slot. Otherwise the bullet switches to that animation
     * and enters stage 1, where updateAll no longer moves it.
     */
    private void nextStage() {
        if (data[5] == -1) {
            destroy();
            return;
        }

        data[4] = data[5];
        data[1] = 1;
    }

    /**
     * Returns the slot to the pool, lowering freeIndex when this slot is below it, and clears the
     * layer 3 cell at the last position.
     */
    private void destroy() {
        if (data[0] < BulletFactory.freeIndex) {
            BulletFactory.freeIndex = data[0];
            if (data[0] < 0) {
                System.out.println("destroy(): error!");
            }
        }

        data[0] = -1;
        name = null;
        owner = null;
        BulletFactory.count--;
        Game.map.putCell((byte) 3, data[6], data[7], (byte) 0);
    }

    public final void draw(Graphics g, int screenX, int screenY) {
        // Raising the draw position by the height makes airborne bullets appear above their map
        // position; flag bit 32 mirrors the sprite.
        int drawY = screenY - this.data[8];
        Game.animations[this.data[3]].drawAt(g, this.data[4],
                this.vel[0], screenX, drawY, (this.data[2] & 32) == 32);
    }

    static {
        int i = 0;
        BulletFactory.effectOffset = 0;
        BulletFactory.pool = new BulletFactory[40];
        BulletFactory.freeIndex = 0;
        BulletFactory.count = 0;

        // Every slot starts free, marked by data[0] = -1.
        while (i < 40) {
            BulletFactory.pool[i] = new BulletFactory();
            BulletFactory.pool[i].data[0] = -1;
            ++i;
        }
    }
}
