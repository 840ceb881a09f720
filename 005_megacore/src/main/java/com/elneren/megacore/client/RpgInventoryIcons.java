/*
 * Decides which slot identifiers have a Megacore icon and draws that icon. Both owns and texture
 * canonicalize the identifier through RpgAccessoryRows.family, so aliases resolve to the family's
 * file textures/gui/equipment/<family>.png. vanillaIcon gives icon names for base menu slots by
 * their index.
 */
package com.elneren.megacore.client;

import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Maps equipment slot families to Megacore's slot icon textures. */
public final class RpgInventoryIcons {
	private static final Set<String> IDS = Set.of(
			"active_trophy", "ring", "necklace", "belt", "feet", "quiver", "back", "cloak", "charm", "earring",
			"curio", "spell_book", "spell_scroll", "bracelet", "body", "spell_trinket", "rune", "geas", "head", "offhand",
			"armor_head", "armor_chest", "armor_legs", "armor_feet");

	private RpgInventoryIcons() { }
	public static boolean owns(String id) { return IDS.contains(RpgAccessoryRows.family(id)); }
	public static ResourceLocation texture(String id) { return ResourceLocation.fromNamespaceAndPath("megacore", "textures/gui/equipment/" + RpgAccessoryRows.family(id) + ".png"); }
	/**
	 * Indices 5 to 8 map to the head-to-feet armor icons and 45 maps to offhand. Any other index
	 * returns null.
	 */
	public static String vanillaIcon(int index) { return switch (index) { case 5 -> "armor_head"; case 6 -> "armor_chest"; case 7 -> "armor_legs"; case 8 -> "armor_feet"; case 45 -> "offhand"; default -> null; }; }
	public static void render(GuiGraphics graphics, String id, int x, int y) {
		// Draws the 64 by 64 texture scaled into a 16 by 16 area at (x, y). An identifier whose
		// family is not in IDS draws nothing.
		if (owns(id)) graphics.blit(texture(id), x, y, 16, 16, 0, 0, 64, 64, 64, 64);
	}
}
