/*
 * Holds the fixed resource ids the Soul Forge stage works with: its authored location, the find,
 * enter and boss quests, a gate quest from another namespace, and the boss entity, native
 * structure and boss template from the cataclysm namespace.
 */
package com.elneren.megacataclysm.quest;

import net.minecraft.resources.ResourceLocation;

final class SoulForgeStage {
    static final ResourceLocation AUTHORED_LOCATION =
            CataclysmAuthoredLocationDefinitions.SOUL_FORGE_RIFT.id();
    static final ResourceLocation LOCATION_QUEST = id("act2_01_find_soul_forge_rift");
    static final ResourceLocation ENTRY_QUEST = id("act2_01_enter_soul_forge_rift");
    static final ResourceLocation BOSS_QUEST = id("act2_01_netherite_monstrosity");
    static final ResourceLocation PREVIOUS_GATE_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megabic", "missing_watch_19_harvest_citadel");
    static final ResourceLocation BOSS_ENTITY = ResourceLocation.fromNamespaceAndPath(
            "cataclysm", "netherite_monstrosity");
    static final ResourceLocation NATIVE_STRUCTURE = ResourceLocation.fromNamespaceAndPath("cataclysm", "soul_black_smith");
    static final ResourceLocation BOSS_TEMPLATE = ResourceLocation.fromNamespaceAndPath("cataclysm", "monstrosity");

    private SoulForgeStage() {
    }

    /**
     * Builds an id in the megacataclysm namespace, which all three quest ids above use; e.g.
     * id("x") gives megacataclysm:x.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacataclysm", path);
    }
}
