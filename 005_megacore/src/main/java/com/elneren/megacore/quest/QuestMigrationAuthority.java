/*
 * A fixed set of migration authorities, each bound to a namespaced id that is parsed once when the
 * enum is initialized. fromId maps a stored id back to its constant.
 */
package com.elneren.megacore.quest;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public enum QuestMigrationAuthority {
    LOCATION_TRANSITION_REPAIR("megacore:location_transition_repair"),
    UNSEEDED_LOCATION_REPAIR("megacore:unseeded_location_repair"),
    LEGACY_STARTER_WEAPON_CLAIM("megabic:legacy_starter_weapon_claim"),
    NPC_PROGRESSION_V3_MEET_COMMANDER("megabic:npc_progression_v3_meet_commander"),
    NPC_PROGRESSION_V4_MEET_SMITH("megabic:npc_progression_v4_meet_smith"),
    OGRE_RETURN_TO_MERCHANT_CONTINUITY("megabic:ogre_return_to_merchant_continuity"),
    CURSED_PYRAMID_LEGACY_COMPOSITE("megacataclysm:cursed_pyramid_legacy_composite"),
    SUNKEN_CITY_LEGACY_COMPOSITE("megacataclysm:sunken_city_legacy_composite"),
    RESTORE_SKIPPED_RETREAT_REPORT("megadragons:restore_skipped_retreat_report"),
    MALUM_NATIVE_STORY("megamalum:native_story_v2");

    private final ResourceLocation id;

    /**
     * ResourceLocation.parse throws on a malformed string, which would fail initialization of the
     * whole enum, so every id listed here must be valid.
     */
    QuestMigrationAuthority(String id) {
        this.id = ResourceLocation.parse(id);
    }

    public ResourceLocation id() {
        return id;
    }

    /**
     * Scans all constants in declaration order; an unknown id gives an empty Optional rather than
     * an exception.
     */
    public static Optional<QuestMigrationAuthority> fromId(ResourceLocation id) {
        return Arrays.stream(values()).filter(authority -> authority.id.equals(id)).findFirst();
    }
}
