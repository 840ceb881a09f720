/*
 * Holds the fixed resource IDs that the ogre quests use. The IDs cover quest stages, authored
 * location keys, NPC roles and progress flags, all in the megabic namespace. Entity and item IDs
 * belong to the Kings and Monsters namespace.
 */
package com.elneren.megabic.ogre;

import com.elneren.megabic.location.BicAuthoredLocations;

import net.minecraft.resources.ResourceLocation;

public final class OgreRoadIntroIds {
	/**
	 * The numbered path prefixes order the stages: ogre_road 01 to 04 for the intro, then
	 * ogre_king 01 to 06 for the king quest.
	 */
	public static final ResourceLocation FIND_MERCHANT = id("ogre_road_01_find_merchant");
	public static final ResourceLocation FIND_OUTPOST = id("ogre_road_02_find_outpost");
	/**
	 * Location IDs are taken from the authored location registry and are not built here, so they
	 * stay the same as what the locations register.
	 */
	public static final ResourceLocation OUTPOST_LOCATION = BicAuthoredLocations.OGRE_OUTPOST.id();
	public static final ResourceLocation HEAR_TERMS = id("ogre_road_03_hear_terms");
	public static final ResourceLocation RETURN_TO_MERCHANT = id("ogre_road_04_return_to_merchant");
	public static final ResourceLocation ROYAL_TOLL = id("ogre_king_01_royal_toll");
	public static final ResourceLocation ROAD_UNDER_SEAL = id("ogre_king_02_road_under_seal");
	public static final ResourceLocation BEHIND_OGRE_WALL = id("ogre_king_03_behind_wall");
	public static final ResourceLocation ROYAL_DEFENCE = id("ogre_king_04_royal_defence");
	public static final ResourceLocation PRICE_OF_THRONE = id("ogre_king_05_price_of_throne");
	public static final ResourceLocation AFTER_CROWN = id("ogre_king_06_after_crown");
	public static final ResourceLocation FORT_LOCATION = BicAuthoredLocations.OGRE_KINGS_FORT.id();

	/**
	 * NPC role IDs, followed by progress flags that record one quest step each, such as talking to
	 * the merchant or hearing the terms.
	 */
	public static final ResourceLocation MERCHANT_ROLE = id("ogre_merchant");
	public static final ResourceLocation OUTPOST_LEADER_ROLE = id("ogre_outpost_leader");
	public static final ResourceLocation KING_ROLE = id("ogre_king");
	public static final ResourceLocation TALKED_TO_MERCHANT = id("talked_to_ogre_merchant");
	public static final ResourceLocation HEARD_OGRE_TERMS = id("heard_ogre_terms");
	public static final ResourceLocation RETURNED_TO_OGRE_MERCHANT = id("returned_to_ogre_merchant");
	public static final ResourceLocation RECEIVED_ROYAL_WRIT = id("received_royal_writ");
	public static final ResourceLocation ENTERED_KINGS_FORT = id("entered_ogre_kings_fort");
	public static final ResourceLocation COMPLETED_ROYAL_DEFENCE = id("completed_royal_defence");
	public static final ResourceLocation RESOLVED_THRONE = id("resolved_ogre_throne");
	public static final ResourceLocation ACKNOWLEDGED_OGRE_FATE = id("acknowledged_ogre_fate");

	/**
	 * These IDs point at entities and an item owned by the Kings and Monsters mod. Renaming them
	 * here will not rename anything in that mod, so they must match its own IDs.
	 */
	public static final ResourceLocation OGRE_MERCHANT = nativeId("ogre_merchant");
	public static final ResourceLocation OGRE_GRUNT = nativeId("ogre_grunt");
	public static final ResourceLocation OGRE_GRUNT_CAPTAIN = nativeId("ogre_grunt_captain");
	public static final ResourceLocation OGRE_MAGE = nativeId("ogre_mage");
	public static final ResourceLocation OGRE_BRUTE = nativeId("ogre_brute");
	public static final ResourceLocation OGRE_ARCHER = nativeId("ogre_archer");
	public static final ResourceLocation OGRE_GUARD = nativeId("ogre_guard");
	public static final ResourceLocation OGRE_LORD = nativeId("ogre_lord");
	public static final ResourceLocation KINGS_TRIBUTE_BUNDLE = nativeId("kings_tribute_bundle");

	private OgreRoadIntroIds() {
	}

	/**
	 * Builds an ID in this mod's megabic namespace.
	 */
	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("megabic", path);
	}

	/**
	 * Builds an ID in the Kings and Monsters namespace, for content that mod registers.
	 */
	private static ResourceLocation nativeId(String path) {
		return ResourceLocation.fromNamespaceAndPath("kingsandmonsters", path);
	}
}
