package unnamed;

public final class GridLayout extends Rect {
    private int cols;
    private int rows;
    private int cellWidth;
    private int cellHeight;

    public GridLayout() {
        this(0, 0, 1, 1);
    }

    public GridLayout(int cols, int rows, int cellW, int cellH) {
        this.cols = cols;
        this.rows = rows;
        // Cell sizes are clamped to at least 1, so rowAt and columnAt never divide by zero. Counts
        // are not clamped.
        this.cellWidth = Math.max(1, cellW);
        this.cellHeight = Math.max(1, cellH);
        this._recompute();
    }

    // Changes columns and rows together (preserves cell dimensions)
    public final void setSize(int cols, int rows) {
        // This overrides Rect.setSize with the same signature, so a call through a Rect reference
        // sets column and row counts, not pixels.
        this.cols = cols;
        this.rows = rows;
        this._recompute();
    }

    // Changes cell dimensions together (column/row count stays the same)
    public final void setCellSize(int cellW, int cellH) {
        this.cellWidth = Math.max(1, cellW);
        this.cellHeight = Math.max(1, cellH);
        this._recompute();
    }

    private final void _recompute() {
        // Every setter must end here, because rowAt and columnAt test against the Rect width and
        // height.
        super.setSize(this.cols * this.cellWidth, this.rows * this.cellHeight);
    }

    public final int getCols()      { return this.cols; }
    public final int getRows()      { return this.rows; }
    public final int getCellWidth() { return this.cellWidth; }
    public final int getCellHeight(){ return this.cellHeight; }

    // Pixel x-coordinate of a column
    public final int columnX(int col) { return this.x + col * this.cellWidth; }

    // Pixel y-coordinate of a row
    public final int rowY(int row)    { return this.y + row * this.cellHeight; }

    // Returns the row index at a pixel y-coordinate, or -1 if outside
    public final int rowAt(int pixelY) {
        int local = pixelY - this.y;
        if (local < 0 || local >= this.height) return -1;
        // For example, y 10, cell height 20 and pixelY 55 give local 45 and row 2.
        return local / this.cellHeight;
    }

    // Returns the column index at a pixel x-coordinate, or -1 if outside
    public final int columnAt(int pixelX) {
        int local = pixelX - this.x;
        if (local < 0 || local >= this.width) return -1;
        return local / this.cellWidth;
    }

    public final String toString() {
        return this.x + "," + this.y + "," + this.cols + "," + this.rows
                + "," + this.cellWidth + "," + this.cellHeight;
    }
}
