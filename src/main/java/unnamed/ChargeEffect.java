/*
 * A timed sprite that moves at a configured speed, with diagonal moves scaled down. When it
 * touches a living CooldownBar it deals its damage and is removed, and it is also removed once its
 * lifetime has passed since the last setVelocity. load reads speed, damage and lifetime from
 * config slots 3 to 5.
 */
package unnamed;

import game.GameLevel;

public final class ChargeEffect extends Sprite {
    private long activeTime; // when the velocity was last set
    private int hitDamage; // damage dealt
    private int duration; // lifetime in milliseconds

    public ChargeEffect(GameLevel runner) {
        super(runner);
    }

    public final void load(int id, Attributes config, FrameSetList sets) {
        super.load(id, config, sets);
        this.speed = config.valueAt(3);
        this.hitDamage = config.valueAt(4);
        this.duration = config.valueAt(5);
    }

    public final void reset() {
        super.reset();
        this.speed = 0;
        this.activeTime = 0L;
        this.duration = 0;
        this.hitDamage = 0;
    }

    public final void setVelocity(int vx, int vy) {
        int div;
        // Example with speed 10: for (1,0) velocity is (10,0); for (1,1) each axis gets
        // 72*10*1/100 = 7.
        if (vx == 0 || vy == 0) {
            div = 100;
        } else {
            div = 72;
        }
        this.velocityX = (div * this.speed * vx) / 100;
        this.velocityY = (div * this.speed * vy) / 100;
        this.activeTime = System.currentTimeMillis();
    }

    public final void onCollide(Sprite other) {
        // A health code of 4 marks the other sprite as a CooldownBar before the cast below.
        if (this.removed || other.getHealth() != 4) {
            return;
        }
        CooldownBar bar = (CooldownBar) other;
        // A bar already in its death animation takes no damage, and the effect passes through it.
        if (!bar.isFinished()) {
            bar.takeDamage(this.hitDamage);
            this.removed = true;
        }
    }

    public final void update(long now) {
        this.world.moveActor(this.type, this.velocityX, this.velocityY);
        // Lifetime counts from activeTime. After reset, activeTime is 0, so the first update
        // removes the effect unless setVelocity ran first.
        if (!this.removed && now - this.activeTime >= this.duration) {
            this.removed = true;
        }
        super.update(now);
    }

}
