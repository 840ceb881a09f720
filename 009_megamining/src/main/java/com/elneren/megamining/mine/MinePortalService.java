/*
 * Connects each authored mine's surface lift portal to its interior dimension and back. For every
 * mine, register adds a quest portal route and an owned-instance entry; a lift portal can also be
 * previewed from the surface by position. Every lookup goes through plan, which finds the mine's
 * worldgen plan only while the location authority reports a current location for it, and otherwise
 * yields null. Interior bounds are kept in a static map keyed by mine and cleared when the server
 * stops. destination turns a player's use of a portal into a dimension transition in either
 * direction.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.OwnedInstanceEntry;
import com.elneren.megacore.quest.api.OwnedInstanceRegistry;
import com.elneren.megacore.quest.api.QuestPortalRouteRegistry;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class MinePortalService {
    /**
     * Pairs the computed bounds with the Plan instance they were built from, so a cache hit can be
     * checked by identity.
     */
    private record PlanBounds(MineChunkWorldgen.Plan plan, AABB bounds) {}

    private static final Map<AuthoredMineDefinition, PlanBounds> BOUNDS = new HashMap<>();

    private MinePortalService() {}

    public static void register() {
        // Plans belong to one running server, so cached bounds are dropped on stop and are not
        // reused by the next server.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> BOUNDS.clear());
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            QuestPortalRouteRegistry.register(
                    mine.id(), MegaMiningBlocks.MINE_LIFT_PORTAL.getId(),
                    player -> portalTarget(player, mine, false),
                    player -> portalTarget(player, mine, true),
                    mine.clearQuestId());
            // interior bounds are cached per plan; entities resolve to the interior arrival point
            OwnedInstanceRegistry.register(mine.interiorDimension(), (level, position) -> {
                MineChunkWorldgen.Plan plan = plan(level.getServer(), mine);
                if (plan == null) return null;
                PlanBounds cached = BOUNDS.get(mine);
                // The cache is valid only for the identical Plan object; if plan returns a
                // different instance, the layout is rebuilt and the entry replaced.
                if (cached != null && cached.plan() == plan) return cached.bounds();
                // The legacy old iron mine uses its own layout class, while every other mine uses
                // the catalog layout for its definition.
                BoundingBox layout = mine.legacyOldIron()
                        ? OldIronMineLayout.create(plan.interior(), plan.facing()).bounds()
                        : CatalogMineLayout.create(mine, plan.interior(), plan.facing()).bounds();
                // BoundingBox maxima are inclusive but AABB maxima are exclusive, so each max gets
                // +1; minX 10 and maxX 12 become 10 to 13, covering three whole blocks.
                AABB bounds = new AABB(layout.minX(), layout.minY(), layout.minZ(),
                        layout.maxX() + 1, layout.maxY() + 1, layout.maxZ() + 1);
                BOUNDS.put(mine, new PlanBounds(plan, bounds));
                return bounds;
            }, entity -> {
                MineChunkWorldgen.Plan plan = plan(entity.getServer(), mine);
                return plan == null ? null : MinePortalLayout.arrival(plan.surface(), plan.facing(), true);
            });
        }
        // Uses preview to show a destination when a player looks at a lift portal block from the
        // surface.
        OwnedInstanceEntry.register(MegaMiningBlocks.MINE_LIFT_PORTAL, MinePortalService::preview);
    }

    @Nullable
    private static QuestTarget portalTarget(ServerPlayer player, AuthoredMineDefinition mine, boolean interiorSide) {
        MineChunkWorldgen.Plan plan = plan(player.getServer(), mine);
        return plan == null ? null : target(mine,
                MinePortalLayout.portal(plan.surface(), plan.facing(), interiorSide), interiorSide);
    }

    @Nullable
    static MineChunkWorldgen.Plan plan(MinecraftServer server, AuthoredMineDefinition mine) {
        // A null server or no current authored location gives null; otherwise the result is the
        // first plan whose mine is the same definition object.
        return server == null || AuthoredLocationAuthority.current(server, mine.locationProviderId()).isEmpty()
                ? null
                : MineChunkWorldgen.plans(server).stream()
                        .filter(plan -> plan.mine() == mine)
                        .findFirst().orElse(null);
    }

    @Nullable
    static QuestTarget preview(ServerPlayer player, BlockPos position) {
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            // Only mines whose surface dimension is the player's current dimension are considered.
            if (!player.level().dimension().location().equals(mine.dimension())) continue;
            MineChunkWorldgen.Plan plan = plan(player.getServer(), mine);
            // Squared distance 16 means within four blocks: an offset of (2,2,2) gives 12 and
            // matches, while (3,3,0) gives 18 and does not.
            if (plan != null && position.distSqr(
                    MinePortalLayout.portal(plan.surface(), plan.facing(), false)) <= 16.0D) {
                // The preview points at the interior arrival point, not at the portal itself.
                return target(mine, MinePortalLayout.arrival(plan.surface(), plan.facing(), true), true);
            }
        }
        return null;
    }

    static QuestTarget target(AuthoredMineDefinition mine, BlockPos position, boolean interiorSide) {
        return new QuestTarget(
                interiorSide ? mine.interiorDimension() : mine.dimension(),
                position.getX(), position.getY(), position.getZ());
    }

    @Nullable
    public static DimensionTransition destination(ServerLevel current, Entity entity, BlockPos position) {
        // Only server players can travel; any other entity gets no transition.
        if (!(entity instanceof ServerPlayer player)) return null;
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            // In the interior the portal leads back to the surface dimension; on the surface it
            // leads into the interior.
            boolean interior = current.dimension().location().equals(mine.interiorDimension());
            if (!interior && !current.dimension().location().equals(mine.dimension())) continue;
            MineChunkWorldgen.Plan plan = plan(player.getServer(), mine);
            if (plan == null || position.distSqr(MinePortalLayout.portal(
                    plan.surface(), plan.facing(), interior)) > 16.0D) continue;
            // A running renewal blocks only entry from the surface; leaving the interior is always
            // allowed, and the refusal shows on the action bar.
            if (!interior && MineRenewalService.blocksEntry(current, mine)) {
                player.displayClientMessage(Component.translatable("message.megamining.renewal_running"), true);
                return null;
            }
            ServerLevel target = player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION,
                    interior ? mine.dimension() : mine.interiorDimension()));
            // If the target level is not loaded, the search stops with null instead of trying
            // later mines.
            if (target == null) return null;
            // Arrival is on the opposite side from the current one.
            BlockPos arrival = MinePortalLayout.arrival(plan.surface(), plan.facing(), !interior);
            // Velocity is reset and pitch is kept. The player faces the plan's facing when
            // entering and the opposite way when returning.
            return new DimensionTransition(target, Vec3.atBottomCenterOf(arrival),
                    Vec3.ZERO, (interior ? plan.facing().getOpposite() : plan.facing()).toYRot(),
                    player.getXRot(), transferred -> {
                        DimensionTransition.PLAY_PORTAL_SOUND.onTransition(transferred);
                        DimensionTransition.PLACE_PORTAL_TICKET.onTransition(transferred);
                        // Only a player returning from the interior is reported to the endpoint
                        // service after the sound and ticket callbacks run.
                        if (interior && transferred instanceof ServerPlayer served) {
                            QuestPortalEndpointService.onReturnTraversed(served);
                        }
                    });
        }
        return null;
    }

}
