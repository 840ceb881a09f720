package com.elneren.megacore.client;

/**
 * Placement of the workbench book beside the 176x166 crafting table. The book sits on the left,
 * the table on the right, and the pair is centred on the screen.
 */
public record WorkbenchBookLayout(int x, int y, int bookWidth, int bookHeight, int workbenchX, int workbenchY) {
    static final int WORKBENCH_WIDTH = 176;
    static final int WORKBENCH_HEIGHT = 166;
    static final int GAP = 4;
    static final int CELL = 22;

    /**
     * The book is up to 216 wide and 240 high, at least 120x166, and shrinks to fit the screen.
     * For example, a 427x240 screen gives a 216x224 book at (15, 8) and the table at (235, 37).
     */
    public static WorkbenchBookLayout create(int width, int height) {
        int bookWidth = Math.clamp(width - WORKBENCH_WIDTH - GAP - 16, 120, 216);
        int bookHeight = Math.clamp(height - 16, WORKBENCH_HEIGHT, 240);
        int x = Math.max(0, (width - bookWidth - GAP - WORKBENCH_WIDTH) / 2);
        int y = Math.max(0, (height - bookHeight) / 2);
        return new WorkbenchBookLayout(x, y, bookWidth, bookHeight, x + bookWidth + GAP,
                y + (bookHeight - WORKBENCH_HEIGHT) / 2);
    }

    /** The button row at the bottom of the book. */
    public int footerY() {
        return y + bookHeight - 26;
    }

    /** The catalog grid starts inside the dark panel drawn from y + 68. */
    public int gridX() {
        return x + 9;
    }

    public int gridY() {
        return y + 70;
    }

    /** Whole 22-pixel cells that fit in the panel, at least one. */
    public int columns() {
        return Math.max(1, (bookWidth - 18 + 2) / CELL);
    }

    public int rows() {
        return Math.max(1, (footerY() - 4 - gridY() + 2) / CELL);
    }

    public int perPage() {
        return columns() * rows();
    }

    /** The recipe detail band lies below the item name and station lines. */
    public int detailTop() {
        return y + 108;
    }

    /** Ends above the status line drawn at footerY - 13. */
    public int detailBottom() {
        return Math.max(detailTop(), footerY() - 16);
    }

    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + bookWidth && mouseY >= y && mouseY < y + bookHeight;
    }
}
