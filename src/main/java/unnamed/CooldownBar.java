package unnamed;

import game.GameLevel;
import javax.microedition.lcdui.Graphics;

public final class CooldownBar extends MovingSprite {
    private boolean graceActive;   // invulnerable for a while after load
    private long    graceStart;    // when grace period started
    private long    idleStart;     // when start() was called
    private int     dirState;      // last result of world.moveActor
    private int     lockedDirection; // cached direction along the locked axis

    public CooldownBar(GameLevel runner) {
        super(runner);
    }

    // Begin the 1.5s wait sequence (flag 1)
    public final void start() {
        this.idleStart = System.currentTimeMillis();
        setFlag(1);
    }

    // True once the death animation (id 2) is playing
    public final boolean isFinished() {
        return animator.getAnimId() == 2;
    }

    public final void load(int id, Attributes config, FrameSetList sets) {
        super.load(id, config, sets);
        this.graceActive = true;
        this.graceStart = System.currentTimeMillis();
    }

    /**
     * With no axis lock, movement snaps to -1, 0 or 1 per axis, and both axes are set when the
     * larger magnitude is at most twice the smaller. For example, (5,3) gives (1,1) and (7,3)
     * gives (1,0). A zero input gives (-1,-1).
     */
    public final void setVelocity(int vx, int vy) {
        int newVX = 0, newVY = 0;
        switch (this.dirState) {
            case 1:              // locked to the vertical axis, keep cached direction
            case 3:
                newVY = this.lockedDirection;
                break;
            case 2:              // locked to the horizontal axis, keep cached direction
            case 4:
                newVX = this.lockedDirection;
                break;
            default:             // free direction: pick whichever axis dominates
                int px = Math.abs(vx);
                int py = Math.abs(vy);
                if (px > py) {
                    newVX = (vx > 0) ? 1 : -1;
                    if (px <= py << 1) {
                        newVY = (vy > 0) ? 1 : -1;
                    }
                } else {
                    newVY = (vy > 0) ? 1 : -1;
                    if (py <= px << 1) {
                        newVX = (vx > 0) ? 1 : -1;
                    }
                }
                break;
        }
        super.setVelocity(newVX, newVY);
        // Animation depends on the vertical direction
        this.animator.setAnim((newVY > 0) ? 0 : 1, false);
        int newState;
        // When moveActor returns the same state, the cached direction is kept.
        if ((newState = this.world.moveActor(this.type, this.velocityX, this.velocityY)) == this.dirState) {
            return;
        }
        this.dirState = newState;
        switch (this.dirState) {
            // A zero component falls back to a fixed default per state, so the locked axis always
            // keeps a non-zero direction.
            case 1: this.lockedDirection = (newVY != 0) ? newVY : -1; break;
            case 2: this.lockedDirection = (newVX != 0) ? newVX : 1;  break;
            case 3: this.lockedDirection = (newVY != 0) ? newVY : 1;  break;
            case 4: this.lockedDirection = (newVX != 0) ? newVX : -1; break;
        }
    }

    public final void update(long now) {
        if (this.graceActive) {
            // Frozen for 2s after load
            if (now - this.graceStart <= 2000L) {
                return;
            }
            this.graceActive = false;
        }
        if (hasFlag(1)) {
            // Wait 1.5s, then clear the flag
            if (now - this.idleStart > 1500L) {
                clearFlag(1);
                return;
            }
        } else {
            if (hasFlag(2)) {
                // Dying: remove once the animation has run for a second
                if (this.animator.getElapsed() > 1000L) {
                    this.removed = true;
                }
            } else {
                // A living bar that is not waiting is steered toward the hero on every update; a
                // dying one is not.
                this.world.steerProjectile(this);
            }
            super.update(now);
        }
    }

    public final void takeDamage(int amount) {
        // Damage during grace is ignored entirely.
        if (!this.graceActive) {
            this.bonus -= amount;
            if (this.bonus <= 0) {
                this.animator.setAnim(2, true);
                setFlag(2);
            }
        }
    }

    public final void onCollide(Sprite other) {
        // Hit the player: deal our attack damage
        if (other.isLoaded() && other.getHealth() == 3) {
            PlayerActor player = (PlayerActor) other;
            player.takeHit(this.delay);
        }
    }

    public final void draw(int offsetX, int offsetY, Graphics screen) {
        // Draw the entity sprite first
        super.draw(offsetX, offsetY, screen);

        // Bar below the entity
        int barX = offsetX + this.x;
        int barY = offsetY + this.y + this.height;

        // Background: red
        screen.setColor(0xFF0000);
        screen.fillRect(barX, barY, this.width, 5);

        // Fill color: yellow = waiting, blue = grace, green = otherwise
        if (hasFlag(1))                 screen.setColor(0xFFFF00);
        else if (this.graceActive)      screen.setColor(0x80FF);
        else                            screen.setColor(0xFF00);

        // Fill proportional to bonus/health
        screen.fillRect(barX, barY, this.width * this.bonus / this.health, 5);

        screen.setColor(0xFFFFFF);
        screen.drawRect(barX, barY, this.width, 5);
    }
}
