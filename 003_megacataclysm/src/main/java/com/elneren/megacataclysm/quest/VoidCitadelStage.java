/*
 * Collects the resource ids the Void Citadel quest classes share. It holds the mod's own quest
 * ids, which are built by `id`, and ids in the cataclysm namespace for the native structure, boss
 * entity and altar.
 */
package com.elneren.megacataclysm.quest;

import net.minecraft.resources.ResourceLocation;

final class VoidCitadelStage {
    /**
     * Taken from the authored location definition when the class initialises.
     */
    static final ResourceLocation AUTHORED_LOCATION =
            CataclysmAuthoredLocationDefinitions.VOID_CITADEL_RIFT.id();
    static final ResourceLocation LOCATION_QUEST = id("act2_02_find_void_citadel_rift");
    static final ResourceLocation ENTRY_QUEST = id("act2_02_enter_void_citadel_rift");
    static final ResourceLocation BOSS_QUEST = id("act2_02_ender_guardian");
    static final ResourceLocation PREVIOUS_BOSS_QUEST =
            id("act2_01_netherite_monstrosity");
    static final ResourceLocation NATIVE_STRUCTURE = ResourceLocation.fromNamespaceAndPath(
            "cataclysm",
            "ruined_citadel");
    static final ResourceLocation BOSS_ENTITY = ResourceLocation.fromNamespaceAndPath(
            "cataclysm",
            "ender_guardian");
    static final ResourceLocation NATIVE_ALTAR = ResourceLocation.fromNamespaceAndPath(
            "cataclysm",
            "altar_of_void");

    private VoidCitadelStage() {
    }

    /**
     * Puts every quest id built here under the megacataclysm namespace.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacataclysm", path);
    }
}
