/*
 * Soldier actor with three used states: 0, 6 for being hit and 8 for dying. takeHit subtracts
 * damage and enters 6; onState6 waits for the action to finish, then goes to 8 when health
 * counters[4] is at or below 0, or back to 0. In state 8, once the animation is done and
 * checkFrame holds, it damages the player and the other actors whose boxes overlap its hit box. It
 * may then place a linked Hero at its own position, and when idle it clears its flags and sets
 * 8192.
 */
package app.anim;

// 士兵
public final class Soldier extends Actor {
    /**
     * Indexed by state attrs[3]; states 0, 6 and 8 map to actions 0, 1 and 2.
     */
    public static final short[][] STATE_ACTIONS = {
            new short[1], new short[0], new short[0], new short[0],
            new short[0], new short[0], new short[]{1}, new short[0], new short[]{2}
    };
    // 是否可被攻击
    public final boolean canBeHit() {
        // Dying states 6 and 8, flag 8192 or a missing collision box each make it untargetable.
        return this.attrs[3] != 6 && this.attrs[3] != 8 && !this.hasFlag(8192) && this.getCollisionBox() != null;
    }
    public final boolean takeHit(Actor attacker, int extraDamage) {
        if (this.attrs[3] == 6 || this.attrs[3] == 8) return false;
        // Damage is the attacker's counters[8] plus extraDamage, e.g. 30 + 200 removes 230.
        this.addHealth(-(attacker.counters[8] + extraDamage));
        this.setState((short) 6);
        return true;
    }
    public final void init() {
        this.counters = new short[21];
        // counters[4] is the current health and counters[5] the start value; both begin at
        // attrs[23].
        this.counters[5] = (this.counters[4] = this.attrs[23]);
        // counters[19] holds the id of the actor to release on death, and counters[20] the chance
        // that rollChance tests.
        this.counters[19] = this.attrs[21];
        this.counters[20] = this.attrs[22];
        this.setState((short) 0);
    }
    public final void onIdle() {}
    public final byte[][] getFrames() { return null; }
    public final void onStateChanged() {
        super.setAction(Soldier.STATE_ACTIONS[this.attrs[3]][0]);
    }

    public final void onState6() {
        if (this.isIdle()) {
            if (this.counters[4] <= 0) {
                this.setState((short) 8);
            } else {
                this.setState((short) 0);
            }
        }
    }
    public final void onState8() {
        if (this.isAnimDone() && this.checkFrame()) {
            short[] hitBox = this.getHitBox();
            int idx;
            // The player takes 100 extra and a hit state of type + 23; enemies below take 200 and
            // type + 13.
            if (Game.player != null && !Game.player.hasFlag(8192) && Game.player.canBeHit() && this.isNear(Game.player) && GameMath.rectsOverlap(hitBox, Game.player.getCollisionBox())) {
                Game.player.dir = greaterFlag(Game.player.attrs[8], this.attrs[8]);
                Game.player.setState((short) (this.getHitType() + 23));
                Game.player.takeHit(this, 100);
            }

            for (idx = 0; idx < Game.actorCount; ++idx) {
                Actor target = Game.findActor(Game.actorIds[idx]);
                if (target != null && !target.hasFlag(8192) && target.canBeHit() && this.isNear(target) && GameMath.rectsOverlap(hitBox, target.getCollisionBox())) {
                    if (target instanceof Enemy) {
                        target.dir = Actor.greaterFlag(target.attrs[8], this.attrs[8]);
                        target.setState((short) (this.getHitType() + 13));
                        target.takeHit(this, 200);
                    }
                    // Soldiers get no explicit state; their own takeHit moves them to state 6.
                    if (target instanceof Soldier) {
                        target.dir = Actor.greaterFlag(target.attrs[8], this.attrs[8]);
                        target.takeHit(this, 200);
                    }
                }
            }
        }
        // 按几率在原地放出关联对象
        if (this.isAnimDone() && this.counters[4] <= 0 && GameMath.rollChance(this.counters[20])) {
            Actor target = Game.findActor(this.counters[19]);
            if (target instanceof Hero) {
                Hero hero = (Hero) Game.resolveActor(target);
                hero.coinValue = 1;
                hero.setPosition(this.attrs[8], this.attrs[9]);
            }
        }

        // Flag 8192 is set only after the action finishes, so the death animation plays out first.
        if (this.isIdle()) {
            this.clearFlag(16);
            this.clearFlag(8);
            this.setFlag(8192);  // 士兵消亡
        }
    }

    public final boolean think() {
        if (!this.activate()) super.think();
        return false;
    }
}
