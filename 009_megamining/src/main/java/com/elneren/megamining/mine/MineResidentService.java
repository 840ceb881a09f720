/*
 * Every fifth server tick, the service rebuilds the list of resident territories from the old iron
 * mine's world data and from active catalog mines. It caches a guidance projection of that list,
 * then reconciles each territory's saved record with the mobs actually standing in it. In a
 * defeated territory every body is removed. Bodies of the wrong configured type are discarded, and
 * one canonical body is kept bound and leashed to its home. A missing body is spawned only when a
 * player is near. The death and reset hooks update the same per-level resident data and discard
 * bound bodies in every level; the static caches are emptied by clearRuntimeState.
 */
package com.elneren.megamining.mine;

import com.elneren.megamining.MegaMining;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/** Owns the life cycle of each territorial resident. */
public final class MineResidentService {
    /** Terminal key used by the default status and test-reset hooks. */
    public static final String ORE_EATER_TERMINAL = "upper_left";

    /**
     * Reconciliation runs only when the overworld game time is a multiple of this value: times 100
     * and 105 do work, and 101 to 104 return at once.
     */
    private static final int TICK_INTERVAL = 5;
    /**
     * Blocks added on every side of the already inflated territory box when checking whether a
     * player is near enough for a missing resident to be spawned.
     */
    private static final double PROJECTION_MARGIN = 24.0D;
    /**
     * A player must be inside the territory box grown by this many blocks (and within 20 blocks of
     * the mob) before an idle resident takes them as a target.
     */
    private static final double ACTIVATION_MARGIN = 5.0D;
    /**
     * Mines whose incompatible-layout warning has already been logged, so each mine warns once
     * until clearRuntimeState empties the set.
     */
    private static final Set<AuthoredMineDefinition> INCOMPATIBLE_LAYOUT_WARNINGS =
            EnumSet.noneOf(AuthoredMineDefinition.class);

    /**
     * Projection from the last gated tick; an empty list makes guidanceTargets(server) rebuild it
     * on demand.
     */
    private static List<GuidanceTarget> guidanceTargets = List.of();

    private MineResidentService() {}

    public static void tick(MinecraftServer server) {
        if (server.overworld().getGameTime() % TICK_INTERVAL != 0L) {
            return;
        }

        var territories = territories(server);
        // Guidance is refreshed for every territory, including those skipped below while a renewal
        // is pending.
        guidanceTargets = projectGuidance(territories);
        for (var territory : territories) {
            // While a renewal is pending for the mine, its bodies and record are left untouched.
            if (MineRenewalService.pending(territory.level, territory.mine)) {
                continue;
            }
            var level = territory.level;
            var data = MineResidentData.get(level);
            // ensure gives a record for the key even if the terminal has never had a resident.
            var record = data.ensure(territory.terminalKey);
            // The inclusive block box becomes a world box 1 larger on each max side and is then
            // grown by 3: blocks x 10..20 become 10.0..21.0, then 7.0..24.0.
            var area = aabb(territory.bounds).inflate(3.0D);
            var localBodies = level.getEntitiesOfClass(
                    Mob.class,
                    area,
                    mob -> matchesTerminal(mob, territory.terminalKey));
            // Null when the record has no UUID, the entity is not loaded in this level, is not a
            // Mob, is not retained by the catalog, or is tagged for another terminal.
            var bound = resolveBound(level, record.entityUuid(), territory.terminalKey);
            // A defeated terminal keeps no body at all, bound or stray, and never reaches the
            // spawn branch.
            if (record.state() == MineResidentData.ResidentState.DEFEATED) {
                if (bound != null) {
                    discard(bound);
                }
                localBodies.forEach(MineResidentService::discard);
                continue;
            }
            // Spark driller bodies not of the configured type are swapped for a configured body at
            // the same spot instead of being simply discarded below.
            if (territory.archetype
                    == MineResidentArchetype.SPARK_DRILLER) {
                var legacy = bound != null ? bound : chooseCanonical(null, localBodies);
                if (legacy != null && !ExternalMineResidentCatalog
                        .isConfiguredBody(territory.archetype, legacy)) {
                    var replacement = replaceLegacySparkBody(
                            level,
                            legacy,
                            territory.terminalKey,
                            territory.spawn);
                    // Getting the same mob back means creation or adding failed; the territory is
                    // skipped this tick, so the old body stays until a later gated tick retries.
                    if (replacement == legacy) {
                        continue;
                    }
                    bound = replacement;
                    data.bindAlive(territory.terminalKey, replacement.getUUID());
                }
            }
            // Any other archetype's bound body of the wrong type is removed, and the branches
            // below then pick or spawn a proper one.
            if (bound != null && !ExternalMineResidentCatalog.isConfiguredBody(
                    territory.archetype,
                    bound)) {
                discard(bound);
                bound = null;
            }
            // Local bodies of the wrong type are discarded, and only configured bodies remain
            // candidates for canonical.
            var obsoleteBodies = localBodies.stream()
                    .filter(mob -> !ExternalMineResidentCatalog.isConfiguredBody(
                            territory.archetype,
                            mob))
                    .toList();
            obsoleteBodies.forEach(MineResidentService::discard);
            localBodies = localBodies.stream()
                    .filter(mob -> ExternalMineResidentCatalog.isConfiguredBody(
                            territory.archetype,
                            mob))
                    .toList();
            // The bound body wins; otherwise the retained local body with the smallest UUID string
            // is chosen, so repeated ticks agree on the same one.
            var canonical = chooseCanonical(bound, localBodies);
            if (canonical != null) {
                // A dead canonical body is still bound, so its presence blocks a respawn, but it
                // is neither configured nor leashed.
                if (canonical.isAlive()) {
                    MineResidentBinding.configure(
                            canonical,
                            territory.archetype,
                            territory.terminalKey,
                            territory.spawn);
                    maintainTerritory(level, canonical, territory.spawn, area);
                }
                // Do not create a replacement for an existing body.
                data.bindAlive(territory.terminalKey, canonical.getUUID());
                // Every other configured body in the area is a duplicate and is removed, leaving
                // one resident per terminal.
                for (var mob : localBodies) {
                    if (mob != canonical) {
                        discard(mob);
                    }
                }
                continue;
            }

            // A missing resident is only spawned while a player is near its territory.
            if (level.getDifficulty() != Difficulty.PEACEFUL
                    && level.hasChunk(territory.spawn.getX() >> 4, territory.spawn.getZ() >> 4)
                    && hasPlayer(level, area.inflate(PROJECTION_MARGIN))) {
                // Creation can yield null; the error is logged and the territory is retried on the
                // next gated tick.
                var created = create(level, territory.archetype);
                if (created == null) {
                    MegaMining.LOGGER.error("Failed to create resident body for {}", territory.archetype);
                    continue;
                }
                // Placed at the block centre, facing opposite the mine's forward direction.
                created.moveTo(
                        territory.spawn.getX() + 0.5D,
                        territory.spawn.getY(),
                        territory.spawn.getZ() + 0.5D,
                        territory.forward.getOpposite().toYRot(),
                        0.0F);
                // Binding is authorized before finalizeSpawn and configured again after it, the
                // same order used by replaceLegacySparkBody and the spawn egg.
                MineResidentBinding.authorize(
                        created,
                        territory.archetype,
                        territory.terminalKey,
                        territory.spawn);
                created.finalizeSpawn(
                        level,
                        level.getCurrentDifficultyAt(territory.spawn),
                        MobSpawnType.STRUCTURE,
                        null);
                MineResidentBinding.configure(
                        created,
                        territory.archetype,
                        territory.terminalKey,
                        territory.spawn);
                created.setCustomName(Component.translatable(
                        ExternalMineResidentCatalog.translationKey(
                                territory.archetype)));
                // The record is bound only if the level accepts the entity; on refusal nothing is
                // recorded and a later gated tick tries again.
                if (level.addFreshEntity(created)) {
                    data.bindAlive(territory.terminalKey, created.getUUID());
                    MegaMining.LOGGER.info("Spawned territorial {} {} at {}",
                            territory.archetype.id(), created.getUUID(), territory.spawn.toShortString());
                }
            }
        }
    }

    /**
     * Reports only the default terminal's record.
     */
    public static MineResidentData.ResidentRecord status(ServerLevel level) {
        return MineResidentData.get(level).record(ORE_EATER_TERMINAL);
    }

    /** Test hook: removes the bound body and resets the default terminal's record. */
    public static boolean resetForTesting(ServerLevel level) {
        return resetForTesting(level, ORE_EATER_TERMINAL);
    }

    /**
     * Every level is searched because the recorded UUID may belong to a body in any dimension; the
     * return value is whatever data.reset reports.
     */
    public static boolean resetForTesting(ServerLevel level, String terminalKey) {
        var data = MineResidentData.get(level);
        var record = data.record(terminalKey);
        for (var candidate : level.getServer().getAllLevels()) {
            var bound = resolveBound(candidate, record.entityUuid(), terminalKey);
            if (bound != null) {
                discard(bound);
            }
        }
        return data.reset(terminalKey);
    }

    /** Removes the bound bodies of a mine's terminals and resets their records for a new instance. */
    public static void resetForNewInstance(ServerLevel level, AuthoredMineDefinition mine) {
        var data = MineResidentData.get(level);
        // Each terminal's body is removed from every level before its record is reset, the same as
        // the single-terminal test reset.
        for (var terminal : mine.terminals()) {
            var terminalKey = terminal.residentKey(mine);
            var record = data.record(terminalKey);
            for (var candidate : level.getServer().getAllLevels()) {
                var bound = resolveBound(candidate, record.entityUuid(), terminalKey);
                if (bound != null) {
                    discard(bound);
                }
            }
            data.resetForNewInstance(terminalKey);
        }
    }

    /**
     * Unmanaged mobs are ignored. A managed mob always loses its boss bar, but progression
     * advances only for a non-blank terminal id when markDefeated accepts this UUID.
     */
    public static void onDeath(ServerLevel level, Mob mob) {
        if (!MineResidentBinding.isManaged(mob)) {
            return;
        }
        var terminalId = MineResidentBinding.terminalId(mob);
        MineResidentBossBarService.remove(mob);
        if (!terminalId.isBlank()
                && MineResidentData.get(level).markDefeated(terminalId, mob.getUUID())) {
            MineProgressionService.onResidentDefeated(level, terminalId);
        }
    }

    /**
     * Clears the boss bars, the once-only layout warnings and the guidance cache, so the next use
     * rebuilds them from scratch.
     */
    public static void clearRuntimeState() {
        MineResidentBossBarService.clear();
        INCOMPATIBLE_LAYOUT_WARNINGS.clear();
        guidanceTargets = List.of();
    }

    /**
     * Before the first gated tick, or after a clear, the projection is built on demand; an empty
     * list stays empty and is rebuilt on each call.
     */
    static List<GuidanceTarget> guidanceTargets(MinecraftServer server) {
        if (guidanceTargets.isEmpty()) {
            guidanceTargets = projectGuidance(territories(server));
        }
        return guidanceTargets;
    }

    private static List<GuidanceTarget> projectGuidance(List<Territory> territories) {
        return territories.stream()
                .map(territory -> new GuidanceTarget(
                        territory.mine,
                        territory.level,
                        territory.terminalKey,
                        territory.archetype,
                        territory.spawn,
                        territory.catalogPlan))
                .toList();
    }

    /**
     * Old iron territories come from its world data and layout version, and every other mine from
     * the overworld catalog; a definition with no matching layout terminal gets no territory.
     */
    private static List<Territory> territories(MinecraftServer server) {
        List<Territory> result = new ArrayList<>();
        var overworld = server.overworld();
        var old = MineWorldData.get(overworld);
        var canonical = MineAuthoredLocationProjection.currentOldIron(server).orElse(null);
        var ironLevel = MineRenewalService.level(server, AuthoredMineDefinition.OLD_IRON_MINE);
        // The old iron mine counts only when its level exists, the geometry check passes, and a
        // current authored location is known.
        if (ironLevel != null && MineGeometry.isPhysicalMine(old, ironLevel) && canonical != null) {
            var forward = MineGeometry.forward(canonical.surface(), canonical.interior());
            var terminals = OldIronMineLayout.terminalAreas(
                    canonical.interior(), forward, old.layoutVersion());
            for (var definition : AuthoredMineDefinition.OLD_IRON_MINE.terminals()) {
                terminals.stream()
                        .filter(value -> value.id().equals(definition.id()))
                        .findFirst()
                        .ifPresent(terminal -> result.add(new Territory(
                                AuthoredMineDefinition.OLD_IRON_MINE,
                                ironLevel,
                                definition.residentKey(AuthoredMineDefinition.OLD_IRON_MINE),
                                definition.resident(),
                                terminal.residentSpawn(),
                                terminal.bounds(),
                                forward,
                                null)));
            }
        }
        var catalog = MineCatalogData.get(overworld);
        for (var mine : AuthoredMineDefinition.ordered()) {
            // Legacy old iron is handled by the block above, so it is not also read from the
            // catalog.
            if (mine.legacyOldIron()) {
                continue;
            }
            var entry = catalog.entry(mine);
            // Only active catalog entries with both a surface and an interior position can be laid
            // out.
            if (entry.state() != MineCatalogData.State.ACTIVE
                    || entry.surface() == null
                    || entry.interior() == null) {
                continue;
            }
            // Mines whose saved layout has no exact physical plan get no residents; the warning is
            // logged once per mine.
            if (!CatalogMineLayout.hasExactPhysicalPlan(entry.layoutVersion())) {
                if (INCOMPATIBLE_LAYOUT_WARNINGS.add(mine)) {
                    MegaMining.LOGGER.warn(
                            "Skipping residents for {} layout {}: current physical layout is {}. "
                                    + "Use a fresh disposable world; overlaying new boss coordinates "
                                    + "onto an old catalog mine is forbidden.",
                            mine.id(),
                            entry.layoutVersion(),
                            11);
                }
                continue;
            }
            var level = MineRenewalService.level(server, mine);
            if (level == null) {
                continue;
            }
            var forward = MineGeometry.forward(entry.surface(), entry.interior());
            var plan = CatalogMineLayout.createForLayout(
                    mine,
                    entry.interior(),
                    forward,
                    entry.layoutVersion());
            // Each plan terminal that has no authored definition with the same id is skipped.
            for (var terminal : plan.terminals()) {
                var definition = mine.terminals().stream()
                        .filter(value -> value.id().equals(terminal.id()))
                        .findFirst()
                        .orElse(null);
                if (definition == null) {
                    continue;
                }
                result.add(new Territory(
                        mine,
                        level,
                        definition.residentKey(mine),
                        definition.resident(),
                        terminal.residentSpawn(),
                        terminal.bounds(),
                        forward,
                        plan));
            }
        }
        return result;
    }

    /**
     * One resident slot: its level, persisted key, archetype, home spawn, inclusive block bounds
     * and facing; catalogPlan stays null for the old iron mine.
     */
    private record Territory(
            AuthoredMineDefinition mine,
            ServerLevel level,
            String terminalKey,
            MineResidentArchetype archetype,
            BlockPos spawn,
            BoundingBox bounds,
            Direction forward,
            @Nullable CatalogMineLayout.Plan catalogPlan) {}

    /**
     * Copy of a territory without the bounds and facing, kept in the shared cache for package
     * callers.
     */
    record GuidanceTarget(
            AuthoredMineDefinition mine,
            ServerLevel level,
            String terminalKey,
            MineResidentArchetype archetype,
            BlockPos spawn,
            @Nullable CatalogMineLayout.Plan catalogPlan) {}

    /**
     * Null when the catalog's configured type cannot create an entity in this level.
     */
    @Nullable
    private static Mob create(ServerLevel level, MineResidentArchetype archetype) {
        return ExternalMineResidentCatalog.resolve(archetype).create(level);
    }

    @Nullable
    private static Mob resolveBound(
            ServerLevel level,
            @Nullable UUID uuid,
            String terminalKey) {
        if (uuid == null) {
            return null;
        }
        var entity = level.getEntity(uuid);
        return entity instanceof Mob mob
                && ExternalMineResidentCatalog.retainBody(mob)
                && matchesTerminal(entity, terminalKey)
                ? mob
                : null;
    }

    private static boolean matchesTerminal(Entity entity, String terminalKey) {
        return MineResidentBinding.matchesTerminal(entity, terminalKey);
    }

    /**
     * Callers pass a bound mob that resolveBound has already filtered with retainBody, so only the
     * local list is filtered here.
     */
    @Nullable
    private static Mob chooseCanonical(@Nullable Mob bound, List<Mob> localBodies) {
        if (bound != null) {
            return bound;
        }
        return localBodies.stream()
                .filter(ExternalMineResidentCatalog::retainBody)
                .min(Comparator.comparing(entity -> entity.getUUID().toString()))
                .orElse(null);
    }

    /**
     * Returns the new body on success, or the old one unchanged if creation or adding fails; the
     * caller treats the latter as "no change this tick".
     */
    private static Mob replaceLegacySparkBody(
            ServerLevel level,
            Mob old,
            String terminalKey,
            BlockPos home) {
        var archetype = MineResidentArchetype.SPARK_DRILLER;
        var replacement = create(level, archetype);
        if (replacement == null) {
            return old;
        }
        replacement.moveTo(old.getX(), old.getY(), old.getZ(), old.getYRot(), old.getXRot());
        MineResidentBinding.authorize(replacement, archetype, terminalKey, home);
        replacement.finalizeSpawn(
                level,
                level.getCurrentDifficultyAt(home),
                MobSpawnType.STRUCTURE,
                null);
        MineResidentBinding.configure(replacement, archetype, terminalKey, home);
        // Damage carries over but is capped at the new maximum: an old body at 80 health with a
        // replacement max of 60 yields 60.
        replacement.setHealth(
                Math.min(old.getHealth(), replacement.getMaxHealth()));
        replacement.setCustomName(Component.translatable(
                ExternalMineResidentCatalog.translationKey(archetype)));
        if (!level.addFreshEntity(replacement)) {
            // An unadded replacement is discarded so no stray body is left.
            replacement.discard();
            return old;
        }
        // The old body is removed only after the replacement is in the level, so the terminal is
        // never left empty by a failed swap.
        discard(old);
        MegaMining.LOGGER.info(
                "Replaced legacy mine guard {} with mutant zombie {}; terminal={}; health={}",
                old.getUUID(),
                replacement.getUUID(),
                terminalKey,
                replacement.getHealth());
        return replacement;
    }

    /**
     * Spectators never count, and only the player's exact position is tested against the box.
     */
    private static boolean hasPlayer(ServerLevel level, AABB area) {
        for (Player player : level.players()) {
            if (!player.isSpectator() && area.contains(player.position())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leash and aggro: outside the territory plus 12 blocks the mob is teleported home with its
     * path cleared. With no target and more than 6 blocks (36 squared) from home, it walks back.
     */
    static void maintainTerritory(
            ServerLevel level, Mob mob, BlockPos home, AABB territory) {
        if (!territory.inflate(12.0D).contains(mob.position())) {
            mob.teleportTo(home.getX() + 0.5D, home.getY(), home.getZ() + 0.5D);
            mob.getNavigation().stop();
        } else if (mob.getTarget() == null && mob.distanceToSqr(home.getCenter()) > 36.0D) {
            mob.getNavigation().moveTo(home.getX() + 0.5D, home.getY(), home.getZ() + 0.5D, 1.0D);
        }
        // An idle mob picks an attackable player within 20 blocks (400 squared) and inside the
        // activation box. Non-creative players sort first because false orders before true, then
        // the nearest wins.
        if (mob.getTarget() == null) {
            Player nearest = level.players().stream()
                    .filter(MineResidentFactionPolicy::isAttackablePlayer)
                    .filter(player -> mob.distanceToSqr(player) <= 400.0D
                            && territory.inflate(ACTIVATION_MARGIN).contains(player.position()))
                    .min(Comparator
                            .comparing((ServerPlayer player) -> player.gameMode.isCreative())
                            .thenComparingDouble(mob::distanceToSqr))
                    .orElse(null);
            if (nearest != null) {
                mob.setTarget(nearest);
            }
        }
    }

    /**
     * The boss bar is removed before the entity, so no bar outlives its body.
     */
    private static void discard(Mob mob) {
        MineResidentBossBarService.remove(mob);
        mob.discard();
    }

    /**
     * BoundingBox maxima are inclusive block coordinates, so 1 is added to cover the last block
     * fully: blocks 0..2 give a box from 0.0 to 3.0.
     */
    private static AABB aabb(BoundingBox bounds) {
        return new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX() + 1.0D, bounds.maxY() + 1.0D, bounds.maxZ() + 1.0D);
    }
}
