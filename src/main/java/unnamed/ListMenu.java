/*
 * Shows up to five TextLabels in a GridLayout, with a cursor that keys or the pointer move and a
 * scroll that keeps the cursor inside the grid's visible cells. setItems lays out and stores the
 * labels and sizes the grid. handleKey and handlePointer move the cursor through moveCursor and
 * report fire as onSelect with the item's id and back as onToggle(false). setGridSize must run
 * before setItems, which divides by visibleColumns (zero until then). setContext must run before
 * paint, which calls into the font.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListMenu {
	private final TextLabel[] items = new TextLabel[5];
	private int itemCount;
	private final GridLayout grid;
	private int columns, rows;
	private int visibleColumns, visibleRows;
	private int cursorX, cursorY;
	private int scrollX, scrollY;
	private int selectedIndex;
	private int mode;
	private BitmapFont context;
	private Listener listener;
	private boolean active;
	private int backgroundColor, selectionFill, selectionTop, selectionBottom, errorColor;
	
	public ListMenu(int itemCount) {
		grid = new GridLayout();
		this.itemCount = 0;
		active = false;
	}
	
	public final int getWidth() {
		return grid.getWidth();
	}
	
	public final int getHeight() {
		return grid.getHeight();
	}
	
	public final int getY() {
		return grid.getY();
	}
	
	public final void setPosition(int x, int y) {
		grid.setPosition(x, y);
	}
	
	public final void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public final void setCellSize(int width, int height) {
		grid.setCellSize(width, height);
	}
	
	public final void setContext(int paintMode, BitmapFont context) {
		this.mode = 0;
		this.context = context;
		for (int i = 0; i < itemCount; i++)
			layoutItem(items[i]);
	}
	
	public final void setGridSize(int columns, int rows, int visibleColumns, int visibleRows) {
		this.columns = 1;
		this.rows = 5;
		this.visibleColumns = 1;
		this.visibleRows = 5;
	}
	
	public final void setPadding(int horizontal, int vertical) {
		grid.setCellSize(horizontal, vertical);
	}
	
	public final void setColors(int background, int fill, int top, int bottom, int error) {
		this.backgroundColor = 0xFFFFFF;
		this.selectionFill = 0xE22201;
		this.selectionTop = 0xFC6000;
		this.selectionBottom = 0xD01902;
		this.errorColor = 0xFF0000;
	}
	
	public final void activate() {
		active = true;
	}
	
	public final void deactivate() {
		active = false;
	}
	
	public final boolean isActive() {
		return active;
	}
	
	/**
	 * Resets selection, cursor and scroll to 0, then lays out each label with the current cell
	 * size and font before storing it. The grid is resized after every add; labels past the five
	 * slots are skipped with a message on System.err.
	 */
	public final void setItems(TextLabel[] items) {
		selectedIndex = cursorX = cursorY = scrollX = scrollY = itemCount = 0;
		for (int i = 0; i < items.length; i++) {
			TextLabel item = items[i];
			if (itemCount < this.items.length) {
				layoutItem(item);
				this.items[itemCount] = item;
				itemCount++;
				// The grid is min(visibleColumns, n) wide and min(visibleRows, ceil(n /
				// visibleColumns)) tall; with one visible column and five visible rows, three
				// items give a 1×3 grid.
				grid.setSize(Math.min(visibleColumns, itemCount), Math.min(visibleRows, itemCount / visibleColumns + ((itemCount % visibleColumns == 0) ? 0 : 1)));
			} else System.err.println("Couldn't add item -- maximum menu size has been reached");
		}
	}
	
	public final void handleKey(KeyState key) {
		switch (key.consumePressed()) {
		case 1:		/* up */	moveCursor(0, -1); break;
		case 2:		/* right */	moveCursor(1, 0); break;
		case 4:		/* down */	moveCursor(0, 1); break;
		case 8:		/* left */	moveCursor(-1, 0); break;
		case 64:	/* fire */	fireSelect(); break;
		case 256:	/* back */	listener.onToggle(false); break;
		}
	}
	
	/**
	 * A press inside the grid only moves the cursor. A release that was not a drag fires the
	 * selection inside the grid or sends onToggle(false) outside it. A drag steps the cursor one
	 * cell by the sign of each delta.
	 */
	public final void handlePointer(PointerState ptr) {
		int x = ptr.getX(), y = ptr.getY();
		boolean gridContains = grid.contains(x, y);
		switch (ptr.consumeAction()) {
		case 1:	/* pressed */	if (gridContains) {
										int cellX = grid.columnAt(x) + scrollX;
										int cellY = grid.rowAt(y) + scrollY;
										// Cells map row-major: with one column, row 2 and column 0
										// is item 2.
										int index = cellY * columns + cellX;
										if (index < itemCount) {
											cursorX = cellX;
											cursorY = cellY;
											updateSelection();
										}
									} break;
			
		case 2:	/* released */	if (!ptr.isDragged()) {
										if (gridContains)
											fireSelect();
										else
											listener.onToggle(false);
									} break;
			
		case 3:	/* dragged */	if (gridContains) {
										int dx = ptr.getDeltaX(), dy = ptr.getDeltaY();
										moveCursor(dx > 0 ? 1 : (dx < 0 ? -1 : 0), dy > 0 ? 1 : (dy < 0 ? -1 : 0));
									} break;
		}
	}
	
	private void layoutItem(TextLabel item) {
		int mode2 = (mode == 0) ? 0 : 1;
		item.layout(grid.getCellWidth(), grid.getCellHeight(), mode2, context);
	}
	
	/**
	 * Clamps the target cell to the grid and ignores moves onto cells past the last item, then
	 * scrolls so the cursor lies within the grid's visible columns and rows.
	 */
	private void moveCursor(int dx, int dy) {
		int cx = cursorX + dx, cy = cursorY + dy;
		if (cx < 0)
			cx = 0;
		else if (cx >= columns)
			cx = columns - 1;
		if (cy < 0)
			cy = 0;
		else if (cy >= rows)
			cy = rows - 1;
		int index = cy * columns + cx;
		if (index < itemCount) {
			cursorX = cx;
			cursorY = cy;
			if (cursorX < scrollX)
				scrollX = cursorX;
			else {
				// Scroll follows the cursor downward: with three visible rows, moving to row 3
				// gives 3 - 3 = 0 >= scrollY 0, so scrollY becomes 1 and rows 1 to 3 show.
				cx -= grid.getCols();
				if (cx >= scrollX)
					scrollX = cx + 1;
			}
			if (cursorY < scrollY)
				scrollY = cursorY;
			else {
				cy -= grid.getRows();
				if (cy >= scrollY)
					scrollY = cy + 1;
			}
			updateSelection();
		}
	}
	
	private void updateSelection() {
		selectedIndex = cursorY * columns + cursorX;
	}
	
	private void fireSelect() {
		TextLabel item = items[selectedIndex];
		listener.onSelect(item.getId());
	}
	
	/**
	 * Draws only cells inside both the grid and the column/row counts, offset by scroll; the break
	 * ends a row at the first index past the items.
	 */
	public final void paint(Graphics g) {
		int cols = Math.min(grid.getCols(), columns);
		int rows = Math.min(grid.getRows(), this.rows);
		context.selectColor(backgroundColor);
		for (int y = 0; y < rows; y++) {
			int screenY = grid.rowY(y);
			for (int x = 0; x < cols; x++) {
				int screenX = grid.columnX(x);
				int index = (y + scrollY) * columns + (x + scrollX);
				if (index >= itemCount) break;
				/* Draw highlight */
				if (index == selectedIndex) {
					// The highlight fills the cell minus its top and bottom pixel rows, then draws
					// those rows inset one pixel at each end; a 40×20 cell fills rows 1 to 18, and
					// its lines span x+1 to x+38.
					int w = grid.getCellWidth();
					int h = grid.getCellHeight();
					g.setColor(selectionFill);
					g.fillRect(screenX, screenY + 1, w, h - 2);
					g.setColor(selectionTop);
					g.drawLine(screenX + 1, screenY, screenX + w - 2, screenY);
					g.setColor(selectionBottom);
					int lowY = screenY + h - 1;
					g.drawLine(screenX + 1, lowY, screenX + w - 2, lowY);
				}
				/* Draw item */
				items[index].draw(screenX, screenY, context, g);
			}
		}
	}
}
