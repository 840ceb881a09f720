/*
 * Holds the resource ids for the Ashen Arena stage: its authored location, the three campaign
 * quests, and the native structure, boss and altar ids in the cataclysm namespace.
 */
package com.elneren.megacataclysm.quest;

import net.minecraft.resources.ResourceLocation;

final class AshenArenaStage {
    static final ResourceLocation AUTHORED_LOCATION =
            CataclysmAuthoredLocationDefinitions.ASHEN_ARENA_RIFT.id();
    static final ResourceLocation LOCATION_QUEST =
            id("act2_03_find_ashen_arena_rift");
    static final ResourceLocation ENTRY_QUEST = id("act2_03_enter_ashen_arena_rift");
    static final ResourceLocation BOSS_QUEST = id("act2_03_ignis");
    /**
     * Entry is gated on the void citadel stage's boss quest, so this stage follows that one.
     */
    static final ResourceLocation PREVIOUS_BOSS_QUEST = VoidCitadelStage.BOSS_QUEST;
    static final ResourceLocation NATIVE_STRUCTURE =
            ResourceLocation.fromNamespaceAndPath("cataclysm", "burning_arena");
    static final ResourceLocation BOSS_ENTITY =
            ResourceLocation.fromNamespaceAndPath("cataclysm", "ignis");
    static final ResourceLocation NATIVE_ALTAR =
            ResourceLocation.fromNamespaceAndPath("cataclysm", "altar_of_fire");

    private AshenArenaStage() {
    }

    /**
     * Builds an id in this mod's own "megacataclysm" namespace.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacataclysm", path);
    }
}
