/*
 * Registers a material chance with the shared exploration chest policy registry for each of the 28
 * reward loot tables in this mod's namespace. The tables sit under mining, born_in_chaos,
 * cataclysm and side_locations folders, plus two top-level chests. register is called once from
 * the mod constructor, and the only work it does is build each table id and pass it on with the
 * same chance.
 */
package com.elneren.megarewards.loot;

import com.elneren.megacore.loot.ExplorationChestPolicyRegistry;
import com.elneren.megarewards.MegaRewards;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class RewardChestLootPolicy {
    /**
     * This is the chance given for every table; being zero, it registers no chance of material in
     * any of these chests.
     */
    private static final double DISABLED_MATERIAL_CHANCE = 0.0D;

    /**
     * The paths are relative to this mod's namespace. register prefixes each one, so
     * chests/cataclysm/ignis becomes megarewards:chests/cataclysm/ignis.
     */
    private static final List<String> REWARD_TABLES = List.of(
            "chests/bonus_chest_lite",
            "chests/echo_hunt_reward",
            "chests/mining/old_iron_mine",
            "chests/mining/silver_claim",
            "chests/mining/stone_crown_rift",
            "chests/mining/nether_ore_drift",
            "chests/born_in_chaos/dire_hound_leader",
            "chests/born_in_chaos/gatekeeper",
            "chests/born_in_chaos/lifestealer",
            "chests/born_in_chaos/lord_pumpkinhead",
            "chests/born_in_chaos/missioner",
            "chests/born_in_chaos/mother_spider",
            "chests/born_in_chaos/nightmare_stalker",
            "chests/born_in_chaos/sir_pumpkinhead",
            "chests/born_in_chaos/supreme_summoner",
            "chests/cataclysm/ancient_remnant",
            "chests/cataclysm/ender_guardian",
            "chests/cataclysm/ignis",
            "chests/cataclysm/maledictus",
            "chests/cataclysm/netherite_monstrosity",
            "chests/cataclysm/scylla",
            "chests/cataclysm/the_harbinger",
            "chests/cataclysm/the_leviathan",
            "chests/side_locations/supplies_reward",
            "chests/side_locations/technique_reward",
            "chests/side_locations/passive_reward",
            "chests/side_locations/rune_reward",
            "chests/side_locations/boss_reward"
    );

    private RewardChestLootPolicy() {
    }

    public static void register() {
        // The list order has no effect, because each table is registered independently with the
        // same value.
        for (String path : REWARD_TABLES) {
            ExplorationChestPolicyRegistry.registerMaterialChance(
                    ResourceLocation.fromNamespaceAndPath(MegaRewards.MOD_ID, path),
                    DISABLED_MATERIAL_CHANCE
            );
        }
    }
}
