/*
 * Lays out accessory slots in rows. It walks the accessory identifiers, whose slot indices start
 * at RpgInventoryLayout.FIRST_ACCESSORY, and keeps the first cloak, head and active_trophy slots
 * apart as fixed positions, each -1 when absent. All other slots are bucketed by canonical family.
 * Families are ordered by ORDER, with families missing from it placed afterwards in alphabetical
 * order, and each bucket is cut into rows of at most the given column count.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.inventory.RpgEquipmentSlotPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups equipment by gameplay family while retaining slot identity.
 */
public record RpgAccessoryRows(List<Row> rows, int headIndex, int trophyIndex, int cloakIndex) {
	private static final List<String> ORDER = List.of("earring", "necklace", "ring", "belt", "quiver",
			"back", "feet", "charm", "body", "bracelet", "curio",
			"spell_book", "spell_scroll", "spell_trinket", "rune", "geas");

	/** Delegates to the canonicalization of {@link RpgEquipmentSlotPolicy}. */
	public static String family(String identifier) {
		return RpgEquipmentSlotPolicy.canonical(identifier);
	}
	/**
	 * Requires at least one column. identifiers.get(offset) describes slot FIRST_ACCESSORY +
	 * offset.
	 */
	public static RpgAccessoryRows create(List<String> identifiers, int columns) {
		if (columns < 1) throw new IllegalArgumentException("No accessory columns");
		int head = -1, trophy = -1, cloak = -1;
		Map<String, List<Integer>> groups = new LinkedHashMap<>();
		for (int offset = 0; offset < identifiers.size(); offset++) {
			int index = RpgInventoryLayout.FIRST_ACCESSORY + offset;
			String id = identifiers.get(offset);
			// The first cloak, head and trophy slots get fixed positions; everything else is grouped by family
			if (id.equals("cloak") && cloak < 0) cloak = index;
			else if (id.equals("head") && head < 0) head = index;
			else if (id.equals("active_trophy") && trophy < 0) trophy = index;
			else groups.computeIfAbsent(family(id), ignored -> new ArrayList<>()).add(index);
		}
		List<Row> rows = new ArrayList<Row>();
		// A family missing from ORDER ranks 16 (ORDER.size()), so it sorts after "geas". Ties are
		// broken by name. For example, "ring" ranks 2 and "belt" ranks 3, so ring rows come before
		// belt rows.
		groups.keySet().stream().sorted(Comparator.comparingInt(RpgAccessoryRows::order).thenComparing(key -> key)).forEach(family -> {
			List<Integer> indices = groups.get(family);
			// Within a family, slots sort by their raw identifier text and then by slot index, so
			// different identifiers that share a family stay together.
			indices.sort(Comparator.comparing((Integer index) -> identifiers.get(index - RpgInventoryLayout.FIRST_ACCESSORY)).thenComparingInt(index -> index));
			// Each row holds at most columns slots. For example, 6 slots with 4 columns give one
			// row of 4 and one row of 2.
			for (int start = 0; start < indices.size(); start += columns) {
				rows.add(new Row(family, List.copyOf(indices.subList(start, Math.min(indices.size(), start + columns)))));
			}
		});
		return new RpgAccessoryRows(List.copyOf(rows), head, trophy, cloak);
	}

	private static int order(String id) { int order = ORDER.indexOf(id); return order < 0 ? ORDER.size() : order; }

	public record Row(String family, List<Integer> indices) {}
}
