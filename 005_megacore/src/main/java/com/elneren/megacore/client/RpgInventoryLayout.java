/*
 * Gives screen coordinates for the inventory screen, with a wide variant used when the size is at
 * least 440 by 248. Base menu slots below FIRST_ACCESSORY follow fixed formulas. Accessory slots
 * resolve through RpgAccessoryRows: the cloak, head and trophy slots get fixed points, and the
 * rest fill a scrolled grid. Anything outside the visible grid gets the HIDDEN sentinel point.
 */
package com.elneren.megacore.client;

/**
 * Slot and panel positions of the RPG inventory screen, in a compact and a wide variant.
 */
public record RpgInventoryLayout(int width, int height, boolean wide, int accessoryRowCount, int scrollRow) {
	public static final int FIRST_ACCESSORY = 46;
	/**
	 * A far-off-screen sentinel coordinate. Point.visible tests only x against it.
	 */
	public static final int HIDDEN = -10000;

	public static OwnedScreenFrame.Spec frameSpec() { return OwnedScreenFrame.Spec.centered(440, 276, 296, 216, 26); }

	/**
	 * The layout is built twice because maxScrollRow needs the row count and the wide flag first.
	 * For example, at height 276 and wide, 8 rows are visible, so with 10 rows the maximum scroll
	 * is 2 and a requested row 5 clamps to 2.
	 */
	public static RpgInventoryLayout create(int width, int height, int rows, int row) {
		RpgInventoryLayout raw = new RpgInventoryLayout(width, height, width >= 440 && height >= 248, Math.max(0, rows), 0);
		return new RpgInventoryLayout(width, height, raw.wide, raw.accessoryRowCount, Math.clamp(row, 0, raw.maxScrollRow()));
	}

	public int bagX() { return this.width - (this.wide ? 186 : 172); }
	public int bagY() { return this.height - (this.wide ? 104 : 88); }
	public int bagStep() { return this.wide ? 20 : 18; }
	public int accessoryRight() { return this.wide ? 106 : 100; }
	public int accessoryX() { return 14; }
	public int accessoryY() { return this.wide ? 60 : 48; }
	public int accessoryColumns() { return 4; }
	/**
	 * Counts the rows that fit between accessoryY and 44 pixels above the bottom, with a minimum
	 * of 1. For example, at compact height 216: (216 - 44 - 48) / 24 + 1 = 6.
	 */
	public int accessoryRows() { return Math.max(1, (this.height - 44 - this.accessoryY()) / this.accessoryStepY() + 1); }
	public int accessoryStepY() { return 24; }
	public int maxScrollRow() { return Math.max(0, this.accessoryRowCount - this.accessoryRows()); }
	public int walletX() { return this.width - 28; }
	public int walletY() { return this.wide ? 104 : 106; }
	public int armorX() { return this.wide ? 122 : 108; }
	public int armorY() { return this.wide ? 60 : 38; }
	public int previewLeft() { return this.wide ? 166 : 152; }
	public int previewRight() { return this.wide ? 232 : 192; }
	public int previewTop() { return this.wide ? 86 : 59; }
	public int previewBottom() { return this.wide ? this.height - 52 : 101; }
	public Point cosmeticHead() { return new Point(this.armorX() + 22, this.armorY()); }
	/**
	 * The cloak sits 22 pixels right of the armor column, level with base slot 6.
	 */
	public Point cloak() { return new Point(this.armorX() + 22, this.slot(6).y()); }
	public Point trophy() { return new Point(this.wide ? 208 : 176, this.wide ? this.height - 38 : 106); }

	/**
	 * Hides rows past the row count and rows scrolled out of view. For example, with scrollRow 2,
	 * logical row 3 draws at visible row 1, which is y = accessoryY() + 24, and columns are 22
	 * pixels apart.
	 */
	public Point accessory(int logicalRow, int column) {
		int visibleRow = logicalRow - this.scrollRow;
		if (logicalRow >= this.accessoryRowCount || visibleRow < 0 || visibleRow >= this.accessoryRows()) return hidden();
		return new Point(this.accessoryX() + column * 22, this.accessoryY() + visibleRow * this.accessoryStepY());
	}

	/**
	 * Checks base slots first, then the fixed cloak, head and trophy slots, then searches the rows
	 * one by one. An index found in none of them is hidden.
	 */
	public Point slot(int index, RpgAccessoryRows accessories) {
		if (index < FIRST_ACCESSORY) return this.slot(index);
		// A fixed index of -1, meaning the slot is absent, never matches here, because index is at
		// least FIRST_ACCESSORY at this point.
		if (index == accessories.cloakIndex()) return this.cloak();
		if (index == accessories.headIndex()) return this.cosmeticHead();
		if (index == accessories.trophyIndex()) return this.trophy();
		for (int r = 0; r < accessories.rows().size(); r++) {
			int column = accessories.rows().get(r).indices().indexOf(index);
			if (column >= 0) return this.accessory(r, column);
		}
		return hidden();
	}

	/**
	 * Index 0 is the result slot, 1 to 4 form a 2 by 2 grid, 5 to 8 form the armor column, 9 to 35
	 * form a 9-wide bag, 36 to 44 form the bottom row, and 45 is the final slot. For example,
	 * index 20 maps to (bagX + 2 steps, bagY + 1 step).
	 */
	public Point slot(int index) {
		if (index < 0 || index >= FIRST_ACCESSORY) throw new IllegalArgumentException("Not a base slot: " + index);
		if (index == 0) return new Point(this.wide ? this.bagX() + 76 : this.width - 42, this.wide ? 70 : 53);
		if (index <= 4) return new Point((this.wide ? this.bagX() + 8 : this.width - 110) + ((index - 1) % 2) * (this.wide ? 20 : 18), (this.wide ? 60 : 44) + ((index - 1) / 2) * (this.wide ? 20 : 18));
		if (index <= 8) return new Point(armorX(), this.armorY() + (index - 5) * (this.wide ? 30 : 22));
		if (index <= 35) return new Point(bagX() + (index - 9) % 9 * this.bagStep(), bagY() + (index - 9) / 9 * this.bagStep());
		if (index <= 44) return new Point(bagX() + (index - 36) * this.bagStep(), bagY() + (this.wide ? 72 : 58));
		return new Point(this.wide ? this.armorX() : 144, this.wide ? 194 : 106);
	}

	/**
	 * Hit test over the accessory panel. The left and top bounds are fixed, and the bottom bound
	 * sits 26 pixels above the height.
	 */
	public boolean inAccessories(double x, double y) { return x >= 8 && x < this.accessoryRight() && y >= 42 && y < this.height - 26; }
	public static Point hidden() { return new Point(HIDDEN, HIDDEN); }
	public record Point(int x, int y) {
		public boolean visible() { return x != HIDDEN; }
	}
}
