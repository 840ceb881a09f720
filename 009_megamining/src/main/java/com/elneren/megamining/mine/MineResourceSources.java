/*
 * Registers quest resource-source resolvers that, for a given player, choose where to guide them
 * for an ore kind. The choices are an exact ore block when the player is in the mine's interior
 * dimension, a route through the mine's entry portal otherwise, or an exit portal or the mine
 * foreman NPC as fallbacks. Three kinds are tied to one mine each. The rest try three mines in
 * turn, starting with the one whose interior the player is in. ore yields empty instead of a
 * fallback when the interior level, a matching node or the portal plan is unavailable.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestResourceSourceRegistry;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Quest resource source targets for mine ores, routed through mine portals or to the foreman. */
public final class MineResourceSources {
    private MineResourceSources() {
    }

    /**
     * Source ids use the "megamining" namespace, for example megamining:iron.
     */
    public static void register() {
        registerRenewable("soulstone", ResourceKind.SOULSTONE);
        registerRenewable("quartz", ResourceKind.NATURAL_QUARTZ);
        register("iron", AuthoredMineDefinition.OLD_IRON_MINE, ResourceKind.IRON);
        registerRenewable("gold", ResourceKind.GOLD);
        registerRenewable("copper", ResourceKind.COPPER);
        register("brilliance", AuthoredMineDefinition.SILVER_CLAIM, ResourceKind.BRILLIANCE);
        registerRenewable("cthonic_gold", ResourceKind.CTHONIC_GOLD);
        register("blazing_quartz", AuthoredMineDefinition.NETHER_ORE_DRIFT,
                ResourceKind.BLAZING_QUARTZ);
    }

    /**
     * The foreman fallback is used only when ore returns empty. ore already returns the foreman
     * target itself when the clear quest or the location record is missing.
     */
    private static void register(
            String name, AuthoredMineDefinition mine, ResourceKind kind) {
        QuestResourceSourceRegistry.registerDetailed(id(name),
                player -> ore(player, mine, kind).or(() -> foreman(player)));
    }

    private static void registerRenewable(String name, ResourceKind kind) {
        QuestResourceSourceRegistry.registerDetailed(id(name), player -> {
            // Sorting by "not in this mine's interior" puts false first. The mine the player is
            // standing in is therefore tried first, and the rest keep their listed order because
            // sorting an ordered stream is stable.
            for (AuthoredMineDefinition mine : List.of(
                    AuthoredMineDefinition.OLD_IRON_MINE,
                    AuthoredMineDefinition.SILVER_CLAIM,
                    AuthoredMineDefinition.STONE_CROWN_RIFT).stream()
                    .sorted(Comparator.comparing(m -> !player.level().dimension().location()
                            .equals(m.interiorDimension())))
                    .toList()) {
                // Pre-checked because ore would return the foreman target for a mine without the
                // quest, and that non-empty result would end the loop early.
                if (!QuestProgress.hasQuest(player, mine.clearQuestId())) {
                    continue;
                }
                Optional<QuestResourceSourceRegistry.SourceTarget> result =
                        ore(player, mine, kind);
                if (result.isPresent()) {
                    return result;
                }
            }
            return foreman(player);
        });
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megamining", path);
    }

    /**
     * When the player is inside any mine's interior, the exit-portal route takes priority over the
     * NPC position.
     */
    private static Optional<QuestResourceSourceRegistry.SourceTarget> foreman(
            ServerPlayer player) {
        Optional<QuestResourceSourceRegistry.SourceTarget> exit = exit(player);
        if (exit.isPresent()) {
            return exit;
        }
        return foremanNpc(player);
    }

    private static Optional<QuestResourceSourceRegistry.SourceTarget> foremanNpc(
            ServerPlayer player) {
        // Empty when no location is recorded for megamining:mine_foreman.
        return NpcLocationData.get(player.serverLevel()).location(id("mine_foreman"))
                .map(l -> QuestResourceSourceRegistry.SourceTarget.npc(new QuestTarget(
                        l.dimension(), l.position().getX(), l.position().getY(),
                        l.position().getZ()), id("mine_foreman")));
    }

    /**
     * Picks the unconsumed node of the kind that passes exists and is closest by squared distance.
     * Example: from (0,64,0), a node at (1,60,0) at distance 17 beats one at (3,64,4) at distance
     * 25.
     */
    static Optional<BlockPos> nearest(
            List<MineWorldData.NodeSnapshot> nodes, ResourceKind kind, BlockPos origin,
            Predicate<BlockPos> exists) {
        return nodes.stream()
                .filter(n -> n.kind() == kind && !n.consumed() && exists.test(n.position()))
                .min(Comparator.comparingDouble(n -> origin.distSqr(n.position())))
                .map(MineWorldData.NodeSnapshot::position);
    }

    private static Optional<QuestResourceSourceRegistry.SourceTarget> ore(
            ServerPlayer player, AuthoredMineDefinition mine, ResourceKind kind) {
        if (!QuestProgress.hasQuest(player, mine.clearQuestId())) {
            return foreman(player);
        }
        Optional<AuthoredLocationRecord> record = AuthoredLocationAuthority.current(
                player.getServer(), MineAuthoredLocationDefinitions.definitionId(mine));
        if (record.isEmpty()) {
            return foreman(player);
        }
        ResourceLocation dimension = mine.interiorDimension();
        // A missing interior level gives empty, not the foreman fallback.
        ServerLevel level = MineRenewalService.level(player.getServer(), mine);
        if (level == null) {
            return Optional.empty();
        }
        // The legacy old-iron mine keeps its nodes in MineWorldData, and other mines keep them in
        // MineCatalogData. Both are read from the interior level.
        List<MineWorldData.NodeSnapshot> nodes = mine.legacyOldIron()
                ? MineWorldData.get(level).nodeSnapshots()
                : MineCatalogData.get(level).nodeSnapshots(mine);
        // Outside the interior, distance is measured from the mine's entrance anchor instead of
        // the player.
        BlockPos origin = player.level().dimension().location().equals(dimension)
                ? player.blockPosition()
                : record.get().requireAnchor(LocationAnchorRole.ENTRANCE);
        Optional<BlockPos> node = nearest(nodes, kind, origin,
                pos -> !level.hasChunkAt(pos) || kind.matchesNative(level.getBlockState(pos)));
        if (node.isEmpty()) {
            return Optional.empty();
        }
        if (player.level().dimension().location().equals(dimension)) {
            return node.map(pos -> target(dimension, pos));
        }
        // A player standing in a different mine's interior is first routed out through that mine's
        // exit.
        Optional<QuestResourceSourceRegistry.SourceTarget> exit = exit(player);
        if (exit.isPresent()) {
            return exit;
        }
        MineChunkWorldgen.Plan plan = MinePortalService.plan(
                player.getServer(), mine);
        if (plan == null) {
            return Optional.empty();
        }
        // The final false and true flags pick the entry side of the portal, and exit uses true for
        // the way out.
        return Optional.of(QuestResourceSourceRegistry.SourceTarget.route(
                MinePortalService.target(mine,
                        MinePortalLayout.portal(plan.surface(), plan.facing(), false), false),
                Component.translatable("message.megamining.mine.portal_enter")));
    }

    private static Optional<QuestResourceSourceRegistry.SourceTarget> exit(
            ServerPlayer player) {
        // Returns the first mine in ordered() order whose interior dimension is the player's
        // current one and that has a portal plan.
        for (AuthoredMineDefinition current : AuthoredMineDefinition.ordered()) {
            if (!player.level().dimension().location().equals(current.interiorDimension())) {
                continue;
            }
            MineChunkWorldgen.Plan plan = MinePortalService.plan(player.getServer(), current);
            if (plan != null) {
                return Optional.of(QuestResourceSourceRegistry.SourceTarget.route(
                        MinePortalService.target(current,
                                MinePortalLayout.portal(plan.surface(), plan.facing(), true), true),
                        Component.translatable("message.megamining.mine.portal_exit")));
            }
        }
        return Optional.empty();
    }

    /**
     * Points at the exact ore block coordinates in the interior dimension.
     */
    private static QuestResourceSourceRegistry.SourceTarget target(
            ResourceLocation dimension, BlockPos pos) {
        return QuestResourceSourceRegistry.SourceTarget.block(new QuestTarget(dimension,
                pos.getX(), pos.getY(), pos.getZ()));
    }
}
