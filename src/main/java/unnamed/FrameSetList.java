/*
 * Keeps a fixed-capacity list of FrameSets in the order they were added. Each per-frame query and
 * draw is forwarded to the set picked by its first argument, so callers address a frame as a (set,
 * frame) pair.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FrameSetList {
	private FrameSet[] sets;
	private int count;
	
	public FrameSetList(int maxSets) {
		sets = new FrameSet[maxSets];
		count = 0;
	}
	
	/**
	 * Appends at slot count; adding past maxSets throws ArrayIndexOutOfBoundsException.
	 */
	public final void addSet(FrameSet set) {
		sets[count] = set;
		count++;
	}
	
	public final int getFrameCount(int set) {
		return sets[set].getCount();
	}
	
	public final int getDelay(int set, int frame) {
		return sets[set].getDelay(frame);
	}
	
	public final int getImageWidth(int set, int frame) {
		return sets[set].getImageWidth(frame);
	}
	
	public final int getImageHeight(int set, int frame) {
		return sets[set].getImageHeight(frame);
	}
	
	public final int getOffsetX(int set, int frame) {
		return sets[set].getOffsetX(frame);
	}
	
	public final int getOffsetY(int set, int frame) {
		return sets[set].getOffsetY(frame);
	}
	
	public final void draw(int set, int frame, int x, int y, boolean mirror, int anchor, Graphics g) {
		sets[set].draw(frame, x, y, mirror, anchor, g);
	}
}
