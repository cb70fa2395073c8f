/*
 * Stores a fixed-capacity sequence of animation frames, each an image with its own x/y drawing
 * offset and delay. add appends frames in order and the getters read them back by index. draw
 * shifts the given position by the frame's offset and draws the image, or a horizontally mirrored
 * copy through drawRegion with TRANS_MIRROR.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet {
	private final Image[] images;
	private final int[] offsetsX, offsetsY;
	private final int[] delays;
	private int totalDuration;
	private int count;
	
	/**
	 * Capacity is fixed here, so a call to add past maxFrames throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public FrameSet(int maxFrames) {
		this.offsetsX = new int[maxFrames];
		this.offsetsY = new int[maxFrames];
		this.delays = new int[maxFrames];
		this.images = new Image[maxFrames];
		this.count = 0;
		totalDuration = 0;
	}
	
	/**
	 * Appends at slot count, so valid indices for the getters and draw run from 0 to getCount() -
	 * 1.
	 */
	public final void add(Image image, int x, int y, int delay) {
		images[count] = image;
		offsetsX[count] = x;
		offsetsY[count] = y;
		delays[count] = delay;
		totalDuration += delay;
		count++;
	}
	
	public final int getCount() {
		return count;
	}
	
	public final int getDelay(int index) {
		return delays[index];
	}
	
	public final int getOffsetX(int index) {
		return offsetsX[index];
	}
	
	public final int getOffsetY(int index) {
		return offsetsY[index];
	}
	
	public final int getImageWidth(int index) {
		return images[index].getWidth();
	}
	
	public final int getImageHeight(int index) {
		return images[index].getHeight();
	}
	
	public final void draw(int index, int x, int y, boolean mirror, int anchor, Graphics g) {
		x += offsetsX[index];
		y += offsetsY[index];
		Image image = images[index];
		if (mirror) {
			int width = image.getWidth(), height = image.getHeight();
			// The offset is added before drawing, so it is not flipped along with the image.
			g.drawRegion(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, anchor);
		} else g.drawImage(image, x, y, anchor);
	}
}
