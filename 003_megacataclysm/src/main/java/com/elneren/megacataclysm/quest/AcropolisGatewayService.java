/*
 * Places and tracks one Acropolis gateway per player. The class builds a fixed GatewaySpec and
 * hands the placing, saving, removal and preparation checks to CampaignGatewayService. resolve
 * continues the route from the player's saved Frosted Prison gateway. It passes the other
 * dungeons' saved gateways as forbidden targets so the new gateway is kept apart from them.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.quest.QuestTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

final class AcropolisGatewayService {
    /**
     * Storage path given to the spec, under which CampaignGatewayService keeps the saved gateways.
     */
    private static final String DATA_PATH = "authored/acropolis_gateway";

    private AcropolisGatewayService() {
    }

    @Nullable
    static QuestTarget resolve(ServerLevel level, ServerPlayer player, BlockPos fallbackOrigin) {
        // The route continues from the Frosted Prison gateway when one is saved.
        QuestTarget previous = FrostedPrisonGatewayService.saved(level, player.getUUID());
        // With no saved Frosted Prison gateway, the caller's fallbackOrigin becomes the route
        // origin.
        BlockPos routeOrigin = previous == null
                ? fallbackOrigin : new BlockPos(previous.x(), previous.y(), previous.z());
        // Gateways of the other dungeons are excluded from placement.
        List<QuestTarget> forbidden = new ArrayList<>();
        add(forbidden, SoulForgeGatewayService.saved(level, player.getUUID()));
        add(forbidden, VoidCitadelGatewayService.saved(level, player.getUUID()));
        add(forbidden, AshenArenaGatewayService.saved(level, player.getUUID()));
        add(forbidden, MechanicalFactoryGatewayService.saved(level, player.getUUID()));
        add(forbidden, SunkenCityGatewayService.saved(level, player.getUUID()));
        add(forbidden, CursedPyramidGatewayService.saved(level, player.getUUID()));
        // The Frosted Prison gateway is itself forbidden, so the new gateway is not placed on the
        // route's starting gateway.
        add(forbidden, previous);
        // List.copyOf rejects null elements, which is why add only inserts gateways that exist.
        return CampaignGatewayService.resolve(level, player, routeOrigin, spec(), List.copyOf(forbidden));
    }

    @Nullable
    static QuestTarget saved(ServerLevel level, UUID playerId) {
        return CampaignGatewayService.saved(level, playerId, spec());
    }

    static void remove(ServerLevel level, UUID playerId) {
        CampaignGatewayService.remove(level, playerId, spec());
    }

    static void ensureGateway(ServerLevel level, QuestTarget target) {
        CampaignGatewayService.ensure(level, target, spec());
    }

    static boolean isPreparing(UUID playerId) {
        return CampaignGatewayService.isPreparing(playerId, spec());
    }

    /**
     * Skips null targets, so players who have not saved a given dungeon's gateway add nothing for
     * it.
     */
    private static void add(List<QuestTarget> targets, @Nullable QuestTarget target) {
        if (target != null) {
            targets.add(target);
        }
    }

    /**
     * Builds a new but identical spec on every call. saved, remove, ensureGateway, isPreparing and
     * resolve therefore all address the same stored gateway. The spec holds the authored location,
     * the entry quest, the storage path, a translation key, STORM_RIFT, eight block states and 7.
     */
    private static CampaignGatewayService.GatewaySpec spec() {
        return new CampaignGatewayService.GatewaySpec(
                AcropolisStage.AUTHORED_LOCATION,
                AcropolisStage.ENTRY_QUEST,
                DATA_PATH,
                "@megacore.translate:dungeon.megacataclysm.acropolis",
                MegaCataclysmContent.STORM_RIFT.get(),
                Blocks.PRISMARINE_BRICKS.defaultBlockState(),
                Blocks.DARK_PRISMARINE.defaultBlockState(),
                Blocks.SEA_LANTERN.defaultBlockState(),
                Blocks.CRYING_OBSIDIAN.defaultBlockState(),
                Blocks.COPPER_BLOCK.defaultBlockState(),
                Blocks.LIGHTNING_ROD.defaultBlockState(),
                Blocks.SOUL_FIRE.defaultBlockState(),
                7);
    }
}
