/*
 * Runs a sprite as a state machine keyed on the current animation id. think starts an action
 * chosen by the wild and timed timers, or else by mode, setting flags and an animation. update
 * then runs that animation's logic each tick (moving, ending actions after a time or a loop,
 * hitting nearby actors, firing missiles) before super.update. The flag bits gate takeHit and
 * onCollide, and a hit that leaves health starts a PAUSE_CONDITION_TIME pause that ignores further
 * hits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import game.GameLevel;

public final class PlayerActor extends MovingSprite {
	private static final int
	/** PlayerActor flags **/
	PLAYER_BUSY			= 0x1,
	PLAYER_UNHALTABLE	= 0x2,
	PLAYER_DEFENSELESS	= 0x4,
	PLAYER_PHASING		= 0x8,
	/** PlayerActor modes **/
	MODE_REGULAR		= 0,
	MODE_LEAPING		= 1,
	MODE_HOMING			= 2,
	/** Recovery time after a hit, in ms **/
	PAUSE_CONDITION_TIME	= 3000,
	/** Timers **/
	TIMER_TIMED			= 0,
	TIMER_WILD			= 1,
	TIMERS				= 2;
	/**
	 * Counts are lowered once per think call, not per millisecond; load, reset and beginTimed
	 * clear them.
	 */
	private final int[] timers;
	private int mode, offsetX, offsetY, contactDamage;
	private long timeLimit, lastTime;
	/**
	 * hit stays true during a leap only while every airborne moveActor call returned 0, and it
	 * decides whether landing damages nearby actors.
	 */
	private boolean waiting, hit;
	
	public PlayerActor(GameLevel world) {
		super(world);
		timers = new int[TIMERS];
	}
	
	public final boolean isBusy() {
		return hasFlag(PLAYER_BUSY) || waiting;
	}
	
	public final boolean isIdle() {
		return !hasFlag(PLAYER_UNHALTABLE) && !hasFlag(PLAYER_DEFENSELESS);
	}
	
	public final void load(int type, Attributes attr, FrameSetList set) {
		super.load(type, attr, set);
		mode = attr.valueAt(6);
		resetTimers();
	}
	
	public final boolean isTimerActive(int index) {
		return timers[index] > 0;
	}
	
	private void resetTimers() {
		for (int i = 0; i < TIMERS; i++)
			timers[i] = 0;
	}
	
	public final void setTimer(int index, int duration) {
		timers[index] = duration;
	}
	
	public final void reset() {
		super.reset();
		offsetX = offsetY = 0;
		resetTimers();
	}
	
	/**
	 * Ignored while defenseless, busy or pausing. With remaining 3, damage 2 leaves 1 and starts
	 * the pause; damage 3 leaves 0, plays animation 8 and sets PLAYER_DEFENSELESS, so later hits
	 * are ignored.
	 */
	public final void takeHit(int damage) {
		if (!hasFlag(PLAYER_DEFENSELESS) && !hasFlag(PLAYER_BUSY)) {
			if (!waiting) {
				remaining -= damage;
				if (remaining <= 0) {
					animator.setAnim(8, true);
					setFlag(PLAYER_DEFENSELESS);
				} else {
					waiting = true;
					lastTime = System.currentTimeMillis();
				}
			} else return;
		}
	}
	
	private void tryAction(int index, boolean force) {
		if (animator.setAnim(index, force))
			if (index == 1 || index == 3 || index == 5)
				animator.setFrameOne(1);
	}
	
	public final void update(long elapsed) {
		switch (animator.getAnimId()) {
		case 1:
		case 3:
		case 5:
			/* In jump */
			if (mode == MODE_REGULAR && hasFlag(PLAYER_UNHALTABLE)) {
				/* Check for ground legality */
				int id = world.moveActor(type, velocityX, velocityY);
				// A nonzero moveActor result ends the dash: animation speed, busy and phasing are
				// reset and animation 6 is forced.
				if (id > 0) {
					/* Jumped on something */
					animator.resetSpeed();
					clearFlag(PLAYER_BUSY);
					clearFlag(PLAYER_PHASING);
					/* Lose a little speed */
					addSpeed(-5);
					super.stopMoving();
					tryAction(6, true);
				}
				break;
			}
			if (velocityX == 0 && velocityY == 0)
				stopMoving();
			else world.moveActor(type, velocityX, velocityY);
			break;
			
		case 6:
			switch (mode) {
			case MODE_REGULAR:
				if (animator.getElapsed() > 1500) {
					clearFlag(PLAYER_UNHALTABLE);
					stopMoving();
				} break;
			case MODE_LEAPING:
				// In the leap arc, frames 0 to 3 set offsetY to -30, -50, -30 and 0, which draw
				// adds to y; frame 3 is the landing.
				if (animator.getLoopCount() > 0) {
					clearFlag(PLAYER_UNHALTABLE);
					stopMoving();
				} else {
					int id = animator.getFrame();
					switch (id) {
					case 0:
					case 2:
						offsetY = -30;
						break;
					
					case 1:
						offsetY = -50;
						break;
					
					case 3:
						offsetY = 0;
						if (hit) {
							// The landing rect starts half the size left of and above x, y and is
							// twice as wide and tall; width 20 gives x - 10 and a width of 40.
							world.hitActorsInRect(x - (width >> 1), y - (height >> 1), width << 1, height << 1, delay, true);
							world.shake();
						}
						clearFlag(PLAYER_BUSY);
						break;
					}
					if (id < 3)
						hit &= world.moveActor(type, velocityX, velocityY) == 0;
				} break;
			case MODE_HOMING:
				if (animator.getLoopCount() > 0) {
					clearFlag(PLAYER_UNHALTABLE);
					int x = this.x + (width >> 1), y = this.y + (height >> 1);
					world.fireMissile(3, x, y, horizontalDirection(), verticalDirection());
					stopMoving();
				} break;
			} break;
		
		case 7:
			if (animator.getLoopCount() > 0) {
				// Uses the same rect as the landing, with twice the delay as damage.
				world.hitActorsInRect(x - (width >> 1), y - (height >> 1), width << 1, height << 1, delay << 1, true);
				clearFlag(PLAYER_UNHALTABLE);
				clearFlag(PLAYER_BUSY);
				stopMoving();
				world.shake();
			} break;
			
		case 8:
			if (animator.getElapsed() > 2000)
				removed = true;
			break;
		
		case 9:
			// Until timeLimit ms pass, each axis moves half speed times -1, 0 or 1; speed 6 and
			// nextRandom 5 give 5 % 3 - 1 = 1, so the move is +3.
			if (animator.getElapsed() > timeLimit) {
				clearFlag(PLAYER_UNHALTABLE);
				clearFlag(PLAYER_BUSY);
				clearFlag(PLAYER_PHASING);
				stopMoving();
			} else {
				velocityX = (speed >> 1) * ((world.nextRandom() % 3) - 1);
				velocityY = (speed >> 1) * ((world.nextRandom() % 3) - 1);
				world.moveActor(type, velocityX, velocityY);
			} break;
		}
		if (waiting)
			waiting = (elapsed - lastTime) < PAUSE_CONDITION_TIME;
		super.update(elapsed);
	}
	
	/**
	 * The other sprite's getHealth value selects the reaction: 1 applies a TimedSprite effect
	 * unless unhaltable, and 4 damages a CooldownBar by contactDamage while phasing.
	 */
	public final void onCollide(Sprite sprite) {
		switch (sprite.getHealth()) {
		case 1:
			if (!hasFlag(PLAYER_UNHALTABLE)) {
				TimedSprite condition = (TimedSprite) sprite;
				condition.applyEffect(this);
			} break;
			
		case 4:
			if (hasFlag(PLAYER_PHASING)) {
				CooldownBar cooldown = (CooldownBar) sprite;
				cooldown.takeDamage(contactDamage);
			} break;
		}
	}
	
	public final void draw(int x, int y, Graphics g) {
		super.draw(x, y + offsetY, g);
	}
	
	/**
	 * Horizontal motion picks animation 3; otherwise positive y picks 1 and negative y picks 5.
	 * None is forced, and zero velocity keeps the current one.
	 */
	public final void setVelocity(int x, int y) {
		super.setVelocity(x, y);
		if (x != 0)
			tryAction(3, false);
		else if (y != 0) {
			if (y > 0)
				tryAction(1, false);
			else tryAction(5, false);
		}
	}
	
	protected final void stopMoving() {
		super.stopMoving();
		// These masks read the facing bits (0x1 down, 0x2 up, 0x4 left, 0x8 right), whose values
		// the flag names share: the resting animation is 2 facing sideways, 4 up and 0 down.
		if ((flags & (PLAYER_DEFENSELESS | PLAYER_PHASING)) != 0)
			tryAction(2, false);
		else if ((flags & PLAYER_UNHALTABLE) > 0)
			tryAction(4, false);
		else if ((flags & PLAYER_BUSY) > 0)
			tryAction(0, false);
	}
	
	public final void think() {
		boolean handled = false;
		// The wild timer takes priority: each call drops item 5 at x, y and does nothing else.
		if (timers[TIMER_WILD] > 0) {
			timers[TIMER_WILD]--;
			world.dropItem(5, x, y);
			/* Can't do anything else while wild */
			handled = true;
		} else if (timers[TIMER_TIMED] > 0) {
			timers[TIMER_TIMED]--;
			tryAction(7, true);
			setFlag(PLAYER_BUSY);
			setFlag(PLAYER_UNHALTABLE);
			handled = true;
		}
		if (!handled)
			switch (mode) {
			case MODE_REGULAR:
				setFlag(PLAYER_UNHALTABLE);
				setFlag(PLAYER_BUSY);
				setFlag(PLAYER_PHASING);
				// While phasing, contactDamage is the damage dealt to a touched CooldownBar.
				contactDamage = delay;
				animator.speedUp(50);
				addSpeed(5);
				setVelocity(horizontalDirection(), verticalDirection());
				break;
				
			case MODE_LEAPING:
				hit = true;
				setFlag(PLAYER_BUSY);
				setFlag(PLAYER_UNHALTABLE);
				tryAction(6, true);
				// Leap velocity is twice speed on each axis; speed 4 with a horizontalDirection of
				// 1 gives velocityX 8.
				int velocity = speed << 1;
				velocityX = velocity * horizontalDirection();
				velocityY = velocity * verticalDirection();
				break;
				
			case MODE_HOMING:
				super.stopMoving();
				setFlag(PLAYER_UNHALTABLE);
				tryAction(6, true);
				break;
			}
	}
	
	/**
	 * Forces animation 9 for duration ms and clears the timers. With PLAYER_PHASING set and
	 * contactDamage 1, touching a CooldownBar deals 1.
	 */
	public final void beginTimed(int duration) {
		timeLimit = duration;
		resetTimers();
		contactDamage = 1;
		tryAction(9, true);
		setFlag(PLAYER_UNHALTABLE);
		setFlag(PLAYER_BUSY);
		setFlag(PLAYER_PHASING);
		super.stopMoving();
	}
}
