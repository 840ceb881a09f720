/*
 * Runs the server-side work loop for soul workposts: each workpost tick binds or spawns one gnome
 * worker, keeps it near the station, and drives it through forge, garden (farm) or gather (quarry)
 * jobs chosen by the companion definition's work kind. A job starts in beginWork, which records a
 * PendingWork keyed by the worker's UUID. Later ticks pass that job through continuePendingWork
 * until its completion time, and then completePendingWork moves items or asks the farm or quarry
 * block entity to produce, and posts a CompanionWorkCompletedEvent. Each step writes a status key
 * per dimension and position, which statusKey, statusIndex and the progress methods read back.
 * Both maps are static, are shared by every workpost in every level, and are kept only in memory.
 */
package com.elneren.megacompanions.runtime;

import com.elneren.megacompanions.api.CompanionDefinition;
import com.elneren.megacompanions.api.CompanionRegistry;
import com.elneren.megacompanions.api.CompanionWorkAction;
import com.elneren.megacompanions.api.CompanionWorkCompletedEvent;
import com.elneren.megacompanions.api.CompanionWorkKind;
import com.elneren.megacompanions.api.CompanionWorkTool;
import com.elneren.megacompanions.api.CompanionWorkVisualState;
import com.elneren.megacompanions.content.CompanionUpgradeItem;
import com.elneren.megacompanions.content.MegaCompanionsContent;
import com.elneren.megacompanions.content.SoulFarmBlock;
import com.elneren.megacompanions.content.SoulFarmBlockEntity;
import com.elneren.megacompanions.content.SoulFarmMode;
import com.elneren.megacompanions.content.SoulQuarryBlock;
import com.elneren.megacompanions.content.SoulQuarryBlockEntity;
import com.elneren.megacompanions.content.SoulQuarryMode;
import com.elneren.megacompanions.content.SoulStationStructure;
import com.elneren.megacompanions.content.SoulWorkerController;
import com.elneren.megacompanions.entity.GnomeEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Never instantiated; all state lives in the two static maps below.
 */
public final class SoulWorkpostService {
    /**
     * Persistent-data tag that marks an entity as a workpost worker; configureWorker sets it, and
     * isWorkpostWorker and matchesWorkpost read it.
     */
    public static final String WORKPOST_WORKER_KEY = "megacompanions.workpost_worker";
    /**
     * Owner UUID, definition id text and packed station position are stored under these keys, so a
     * worker can be matched back to its workpost after the bound UUID is lost.
     */
    public static final String WORKPOST_OWNER_KEY = "megacompanions.workpost_owner";
    public static final String WORKPOST_DEFINITION_KEY = "megacompanions.workpost_definition";
    public static final String WORKPOST_POS_KEY = "megacompanions.workpost_pos";

    /**
     * Workpost checks run only on game ticks divisible by 20, which at the standard 20 ticks per
     * second is once a second.
     */
    private static final int ENSURE_INTERVAL_TICKS = 20;
    /**
     * Forge jobs start only on ticks divisible by 40; because the ensure gate already requires a
     * multiple of 20, this passes on every second ensure tick. It is also the gap beyond which
     * continuePendingWork treats a job as stale.
     */
    private static final int WORK_INTERVAL_TICKS = 40;
    /**
     * Base forge job length in ticks, before the upgrade tier scales it.
     */
    private static final int WORK_ANIMATION_TICKS = 30;
    /**
     * 16 blocks, squared; a worker farther than this from its home is teleported back.
     */
    private static final double WORKER_RETURN_DISTANCE_SQUARED = 256.0D;
    /**
     * About 2.6 blocks squared, measured from the target block's center, within which approach
     * lets a forge worker act without moving.
     */
    private static final double ACTION_DISTANCE_SQUARED = 6.760000000000001D;
    /**
     * Horizontal distance from the station block's center to the farm work anchor, along the
     * facing direction.
     */
    private static final double WORK_FACE_OFFSET = 0.82D;
    /**
     * Height above the quarry block's base at which the quarry work anchor sits.
     */
    private static final double QUARRY_FLOOR_HEIGHT = 0.125D;
    /**
     * 1.15 blocks squared; the full 3D range within which a quarry worker that has no path may be
     * placed straight onto the anchor.
     */
    private static final double QUARRY_LOCAL_ENTRY_SQUARED = 1.3224999999999998D;
    /**
     * 0.55 blocks squared to start work at an anchor, while the continue limit below is 0.65
     * blocks squared, so small drift after starting does not cancel the job.
     */
    private static final double WORK_ANCHOR_REACHED_SQUARED = 0.30250000000000005D;
    private static final double WORK_ANCHOR_CONTINUE_SQUARED = 0.42250000000000004D;
    /**
     * In-progress job per worker UUID; a worker has at most one entry, and putting a new record
     * replaces the old one.
     */
    private static final Map<UUID, PendingWork> PENDING_WORK = new HashMap<>();
    /**
     * Latest status key per workpost, keyed by dimension and position; in this class entries are
     * removed only by release.
     */
    private static final Map<WorkpostAddress, String> WORK_STATUSES = new HashMap<>();

    private SoulWorkpostService() {
    }

    /**
     * Null-safe check of the tag that configureWorker writes.
     */
    public static boolean isWorkpostWorker(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(WORKPOST_WORKER_KEY);
    }

    /**
     * Returns "starting" for a workpost that has no recorded status yet, for example one that has
     * not reached its first ensure tick.
     */
    public static String statusKey(ServerLevel level, BlockPos pos) {
        return WORK_STATUSES.getOrDefault(new WorkpostAddress(level.dimension(), pos.immutable()), "starting");
    }

    /**
     * Reports how far the first gather job aimed at this quarry has run, from 0 to 100; jobs whose
     * worker is not loaded in this level are skipped, and 0 is returned when no job matches.
     * Example: a job started at tick 1000 with duration 60 gives, at tick 1030, elapsed 30 and a
     * result of 30 * 100 / 60 = 50.
     */
    public static int quarryProgressPercent(ServerLevel level, BlockPos quarryPos) {
        long gameTime = level.getGameTime();
        for (Map.Entry<UUID, PendingWork> entry : PENDING_WORK.entrySet()) {
            PendingWork pending = entry.getValue();
            if (pending.kind() != PendingWorkKind.GATHER_RESOURCE || !pending.target().equals(quarryPos) || level.getEntity(entry.getKey()) == null) {
                continue;
            }
            // Clamps a start time that lies in the future to 0, and Math.max(1, ...) keeps a zero
            // duration from dividing by zero.
            long elapsed = Math.max(0, gameTime - pending.startedAt());
            return (int) Math.min(100L, elapsed * 100L / Math.max(1, pending.durationTicks()));
        }
        return 0;
    }

    /**
     * Same calculation as quarryProgressPercent, but for farm jobs aimed at this farm position.
     */
    public static int farmProgressPercent(ServerLevel level, BlockPos farmPos) {
        long gameTime = level.getGameTime();
        for (Map.Entry<UUID, PendingWork> entry : PENDING_WORK.entrySet()) {
            PendingWork pending = entry.getValue();
            if (pending.kind() != PendingWorkKind.FARM_RESOURCE || !pending.target().equals(farmPos) || level.getEntity(entry.getKey()) == null) {
                continue;
            }
            long elapsed = Math.max(0, gameTime - pending.startedAt());
            return (int) Math.min(100L, elapsed * 100L / Math.max(1, pending.durationTicks()));
        }
        return 0;
    }

    /**
     * Maps each status key to a fixed number from 1 to 22, for example "no_path" to 6, and any
     * unknown key to 0; changing a number changes what is reported for that status.
     */
    public static int statusIndex(ServerLevel level, BlockPos pos) {
        return switch (statusKey(level, pos)) {
            case "starting" -> 1;
            case "moving" -> 2;
            case "working" -> 3;
            case "completed" -> 4;
            case "no_storage" -> 5;
            case "no_path" -> 6;
            case "no_seeds" -> 7;
            case "no_garden_target" -> 8;
            case "waiting_growth" -> 9;
            case "no_furnace" -> 10;
            case "no_forge_task" -> 11;
            case "storage_full" -> 12;
            case "mob_griefing" -> 13;
            case "no_gather_target" -> 14;
            case "no_quarry" -> 15;
            case "foreign_quarry" -> 16;
            case "quarry_full" -> 17;
            case "no_farm" -> 18;
            case "foreign_farm" -> 19;
            case "farm_full" -> 20;
            case "structure_incomplete" -> 21;
            case "quarry_mode_locked" -> 22;
            default -> 0;
        };
    }

    /**
     * Called on every tick for a workpost, but most of the work happens only on ensure ticks.
     */
    public static void tick(Level rawLevel, BlockPos pos, BlockState state, SoulWorkerController workpost) {
        // Client levels and workposts that cannot operate stop here; only a server level gets its
        // status set to "structure_incomplete".
        if (!(rawLevel instanceof ServerLevel level) || !workpost.canOperate()) {
            if (rawLevel instanceof ServerLevel level) {
                WORK_STATUSES.put(new WorkpostAddress(level.dimension(), pos.immutable()), "structure_incomplete");
            }
            return;
        }
        // A failed seal check ends the tick and leaves the status and the worker unchanged.
        if (!workpost.validatePhysicalSeal()) {
            return;
        }
        // Without an owner or a definition there is nothing to bind a worker to, so nothing runs.
        if (workpost.ownerId() == null || workpost.definitionId() == null) {
            return;
        }

        CompanionDefinition definition = CompanionRegistry.byId(workpost.definitionId());
        // Definitions that the registry does not know, or whose work kind is NONE, never spawn a
        // worker.
        if (definition == null || definition.workKind() == CompanionWorkKind.NONE) {
            return;
        }

        WorkpostAddress here = new WorkpostAddress(level.dimension(), pos.immutable());
        // Everything below, including spawning and job progress, runs only on ensure ticks.
        if (level.getGameTime() % ENSURE_INTERVAL_TICKS != 0L) {
            return;
        }
        // Farm and quarry stations need a clear work cell with a sturdy floor before a worker is
        // spawned or moved; otherwise the status becomes "no_path".
        if (isDedicatedStation(state) && !hasSafeStationWorkCell(level, pos, state)) {
            WORK_STATUSES.put(here, "no_path");
            return;
        }
        // May return null when spawning fails, in which case this tick does nothing more.
        GnomeEntity worker = ensureWorker(level, workpost, definition, state);
        if (worker == null) {
            return;
        }
        // Reapplied on every pass so the worker stays quiet and does not chase a target while it
        // works.
        worker.setSilent(true);
        worker.setTarget(null);
        worker.setAggressive(false);
        worker.setVisualRole(definition.visualRole());

        // Home is the station's work anchor for farm and quarry stations, and the top center of
        // the block above for other workposts.
        Vec3 home = workerHome(pos, state);
        // A worker standing on a farm station's footprint is treated as stuck; quarry stations are
        // excluded because their work anchor lies on the quarry block itself.
        boolean trappedOnStation = isDedicatedStation(state)
                && !(state.getBlock() instanceof SoulQuarryBlock)
                && isOnStationFootprint(worker, pos, state);
        // Either case stops navigation and clears momentum before the teleport, then resets the
        // status to "starting".
        if (trappedOnStation || worker.distanceToSqr(home) > WORKER_RETURN_DISTANCE_SQUARED) {
            worker.getNavigation().stop();
            worker.teleportTo(home.x, home.y, home.z);
            worker.setDeltaMovement(Vec3.ZERO);
            // Pending work is dropped once the worker is sent back home.
            resetPendingTarget(level, PENDING_WORK.remove(worker.getUUID()));
            updateStatus(level, pos, worker, CompanionWorkVisualState.IDLE, "starting");
        }

        // A running job takes priority, so no new job is chosen on a tick where one exists.
        PendingWork pending = PENDING_WORK.get(worker.getUUID());
        if (pending != null) {
            continuePendingWork(level, pos, state, worker, workpost.ownerId(), definition.id(), pending);
            return;
        }

        // Gather and garden work is checked every ensure interval; other kinds wait for the work interval.
        if (definition.workKind() != CompanionWorkKind.GATHER
                && definition.workKind() != CompanionWorkKind.GARDEN
                && level.getGameTime() % WORK_INTERVAL_TICKS != 0L) {
            return;
        }

        // Each handler picks a target, walks the worker toward it and may start a job; the
        // approach can take several ensure ticks before a job starts.
        switch (definition.workKind()) {
            case GARDEN -> workGarden(level, pos, worker, workpost.ownerId(), definition.id(), workpost.upgradeTier());
            case FORGE -> workForge(level, pos, worker, workpost.ownerId(), definition.id(), workpost.upgradeTier());
            case GATHER -> workGather(level, pos, worker, workpost.ownerId(), definition.id(), workpost.upgradeTier());
            default -> {
            }
        }
    }

    /**
     * Drops the bound worker's job, resetting farm growth if it was farming, removes the worker
     * entity and forgets the workpost's status. Does nothing outside a server level.
     */
    public static void release(SoulWorkerController workpost) {
        if (!(workpost.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (workpost.workerId() != null) {
            resetPendingTarget(level, PENDING_WORK.remove(workpost.workerId()));
            Entity worker = level.getEntity(workpost.workerId());
            if (worker != null) {
                worker.discard();
            }
        }
        WorkpostAddress here = new WorkpostAddress(level.dimension(), workpost.getBlockPos().immutable());
        WORK_STATUSES.remove(here);
    }

    /**
     * Returns the workpost's single worker, tried in this order: the bound entity if it is a live
     * gnome, then a tagged gnome found nearby, then a newly spawned one.
     */
    private static GnomeEntity ensureWorker(ServerLevel level, SoulWorkerController workpost, CompanionDefinition definition, BlockState stationState) {
        if (workpost.workerId() != null) {
            Entity existing = level.getEntity(workpost.workerId());
            if (existing instanceof GnomeEntity gnome && existing.isAlive()) {
                configureWorker(workpost, definition, gnome);
                return gnome;
            }
            // A dead or missing bound worker loses its job and its binding before a replacement is
            // searched for.
            PENDING_WORK.remove(workpost.workerId());
            workpost.clearWorker(workpost.workerId());
        }

        // The box is the post block grown by 8 horizontally and 4 vertically, so 17 by 9 by 17
        // blocks.
        AABB search = new AABB(workpost.getBlockPos()).inflate(8.0D, 4.0D, 8.0D);
        List<GnomeEntity> matches = level.getEntitiesOfClass(
            GnomeEntity.class,
            search,
            candidate -> matchesWorkpost(candidate, workpost)
        );
        if (!matches.isEmpty()) {
            // The first match is kept and bound, and any further matching gnomes are discarded so
            // only one worker serves the post.
            GnomeEntity canonical = matches.getFirst();
            workpost.bindWorker(canonical.getUUID());
            for (int index = 1; index < matches.size(); index++) {
                matches.get(index).discard();
            }
            configureWorker(workpost, definition, canonical);
            return canonical;
        }

        // The raw cast relies on the registered GNOME type creating GnomeEntity instances.
        GnomeEntity spawned = (GnomeEntity) ((EntityType) MegaCompanionsContent.GNOME.get()).create(level);
        if (spawned == null) {
            return null;
        }
        BlockPos pos = workpost.getBlockPos();
        Vec3 spawnPosition = workerHome(pos, stationState);
        spawned.moveTo(spawnPosition.x, spawnPosition.y, spawnPosition.z, 0.0F, 0.0F);
        // Tags are written before the entity is added, so the new worker already matches this
        // workpost when it enters the level.
        configureWorker(workpost, definition, spawned);
        // If the level rejects the entity it is not bound, and the next ensure tick tries again.
        if (!level.addFreshEntity(spawned)) {
            return null;
        }
        workpost.bindWorker(spawned.getUUID());
        return spawned;
    }

    /**
     * Writes the tags that matchesWorkpost checks, and sets owner, translated name, persistence
     * and visual role; runs whenever ensureWorker returns a worker, so the tags follow the
     * workpost's current owner and definition.
     */
    private static void configureWorker(SoulWorkerController workpost, CompanionDefinition definition, GnomeEntity worker) {
        worker.getPersistentData().putBoolean(WORKPOST_WORKER_KEY, true);
        worker.getPersistentData().putUUID(WORKPOST_OWNER_KEY, workpost.ownerId());
        worker.getPersistentData().putString(WORKPOST_DEFINITION_KEY, definition.id().toString());
        worker.getPersistentData().putLong(WORKPOST_POS_KEY, workpost.getBlockPos().asLong());
        worker.setOwnerUUID(workpost.ownerId());
        worker.setCustomName(Component.translatable(definition.nameKey()));
        worker.setCustomNameVisible(false);
        // Keeps the worker from despawning like an ordinary mob.
        worker.setPersistenceRequired();
        worker.setSilent(true);
        worker.setVisualRole(definition.visualRole());
    }

    /**
     * All five checks must hold: the worker tag, an owner UUID present and equal to the post's
     * owner, the same definition id text, and the same packed block position.
     */
    private static boolean matchesWorkpost(GnomeEntity worker, SoulWorkerController workpost) {
        return worker.getPersistentData().getBoolean(WORKPOST_WORKER_KEY)
            && worker.getPersistentData().hasUUID(WORKPOST_OWNER_KEY)
            && worker.getPersistentData().getUUID(WORKPOST_OWNER_KEY).equals(workpost.ownerId())
            && worker.getPersistentData().getString(WORKPOST_DEFINITION_KEY).equals(workpost.definitionId().toString())
            && worker.getPersistentData().getLong(WORKPOST_POS_KEY) == workpost.getBlockPos().asLong();
    }

    /**
     * Uses the post block itself if it is a farm owned by this owner, otherwise scans a box 12
     * blocks out horizontally and 3 vertically; it then claims the farm, checks capacity, walks to
     * its anchor and starts a farm job.
     */
    private static void workGarden(ServerLevel level, BlockPos post, GnomeEntity worker, UUID ownerId, ResourceLocation definitionId, int upgradeTier) {
        SoulFarmBlockEntity farm = level.getBlockEntity(post) instanceof SoulFarmBlockEntity self && self.isOwnedBy(ownerId)
                ? self
                : null;
        boolean foreignFarmFound = false;
        double closestDistance = Double.MAX_VALUE;
        // Once farm is set, either from the post itself or from the first usable candidate, the
        // next iteration breaks, so the scan ends there rather than covering the whole box.
        for (BlockPos candidate : BlockPos.betweenClosed(post.offset(-12, -3, -12), post.offset(12, 3, 12))) {
            if (farm != null) {
                break;
            }
            // Candidates in unloaded chunks are skipped, so the scan does not load chunks.
            if (!level.hasChunkAt(candidate) || !(level.getBlockEntity(candidate) instanceof SoulFarmBlockEntity found)) {
                continue;
            }
            // Farms owned by someone else are passed over but remembered, so the status can say
            // "foreign_farm" instead of "no_farm".
            if (found.ownerId() != null && !found.isOwnedBy(ownerId)) {
                foreignFarmFound = true;
                continue;
            }
            double distance = worker.distanceToSqr(Vec3.atCenterOf(candidate));
            if (distance < closestDistance) {
                farm = found;
                closestDistance = distance;
            }
        }
        if (farm == null) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, foreignFarmFound ? "foreign_farm" : "no_farm");
            return;
        }
        // A failed claim is reported the same way as a foreign farm.
        if (!farm.claim(ownerId)) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "foreign_farm");
            return;
        }
        SoulFarmMode mode = farm.mode();
        // When the farm cannot take another batch, its growth stage is cleared and the worker
        // waits with "farm_full".
        if (!farm.canAccept(mode)) {
            farm.setGrowthStage(0);
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "farm_full");
            return;
        }
        BlockPos target = farm.getBlockPos();
        // False while the worker is still walking or has no path; approachFarm has already set the
        // status, and the next ensure tick tries again.
        if (!approachFarm(level, post, worker, target)) {
            return;
        }
        // The job length is the mode's work ticks, scaled by the upgrade tier through
        // CompanionUpgradeItem.workDuration.
        beginFarmWork(
            level,
            post,
            worker,
            target,
            CompanionUpgradeItem.workDuration(mode.workTicks(), upgradeTier),
            mode
        );
    }

    /**
     * Forge jobs need a container within 3 blocks of the post and a furnace nearby; the status
     * names whichever is missing.
     */
    private static void workForge(ServerLevel level, BlockPos post, GnomeEntity worker, UUID ownerId, ResourceLocation definitionId, int upgradeTier) {
        Container storage = findStorage(level, post, 3);
        if (storage == null) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "no_storage");
            return;
        }

        AbstractFurnaceBlockEntity furnace = findFurnace(level, post, worker);
        if (furnace == null) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "no_furnace");
            return;
        }

        // The job is chosen before walking, so the worker does not move when there is nothing to
        // do.
        PendingWorkKind workKind = selectForgeWork(level, furnace, storage);
        ItemStack output = furnace.getItem(2);
        // With no job and an empty output slot there is nothing to load; with no job and an
        // occupied output, storage cannot take the output.
        if (workKind == null) {
            updateStatus(level, post, worker, output.isEmpty() ? CompanionWorkVisualState.IDLE : CompanionWorkVisualState.BLOCKED,
                output.isEmpty() ? "no_forge_task" : "storage_full");
            return;
        }

        if (!approach(level, post, worker, furnace.getBlockPos())) {
            return;
        }
        // Only the job kind is recorded now; items move at completion, where the transfer is
        // checked again.
        beginWork(level, post, worker, workKind, furnace.getBlockPos(), CompanionUpgradeItem.workDuration(WORK_ANIMATION_TICKS, upgradeTier), null);
    }

    /**
     * Priority is fixed: clear the output slot (2) first, then top up the input slot (0), then the
     * fuel slot (1). An occupied output that does not fit in storage blocks the other two, because
     * null is returned at once.
     */
    private static PendingWorkKind selectForgeWork(ServerLevel level, AbstractFurnaceBlockEntity furnace, Container storage) {
        ItemStack output = furnace.getItem(2);
        if (!output.isEmpty()) {
            return canFitAll(storage, List.of(output)) ? PendingWorkKind.FORGE_OUTPUT : null;
        }
        if (canFillFurnaceInput(level, furnace, storage)) {
            return PendingWorkKind.FORGE_INPUT;
        }
        return canFillFurnaceFuel(furnace, storage) ? PendingWorkKind.FORGE_FUEL : null;
    }

    /**
     * True when some storage stack can be processed by this furnace's recipe type and the input
     * slot is either empty or holds the same item and components below its max stack size; the
     * check matches fillFurnaceInput but changes nothing.
     */
    private static boolean canFillFurnaceInput(ServerLevel level, AbstractFurnaceBlockEntity furnace, Container storage) {
        ItemStack current = furnace.getItem(0);
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            ItemStack candidate = storage.getItem(slot);
            if (candidate.isEmpty() || !isSmeltable(level, furnace, candidate)) {
                continue;
            }
            if (current.isEmpty() || ItemStack.isSameItemSameComponents(current, candidate) && current.getCount() < current.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A full fuel slot means no fuel job. Otherwise any stack with a positive burn time for this
     * furnace's recipe type qualifies, if the slot is empty or holds the same item and components.
     */
    private static boolean canFillFurnaceFuel(AbstractFurnaceBlockEntity furnace, Container storage) {
        ItemStack current = furnace.getItem(1);
        if (!current.isEmpty() && current.getCount() >= current.getMaxStackSize()) {
            return false;
        }
        RecipeType<?> recipeType = furnaceRecipeType(furnace);
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            ItemStack candidate = storage.getItem(slot);
            if (!candidate.isEmpty() && candidate.getBurnTime(recipeType) > 0
                    && (current.isEmpty() || ItemStack.isSameItemSameComponents(current, candidate))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves items from the first suitable storage slot into the input slot and then stops, so one
     * job fills from one slot at most. Example: 60 of a 64-max item in the input and 10 in storage
     * give room 4, move 4 and leave 6 in storage.
     */
    private static boolean fillFurnaceInput(ServerLevel level, AbstractFurnaceBlockEntity furnace, Container storage) {
        ItemStack current = furnace.getItem(0);
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            ItemStack candidate = storage.getItem(slot);
            if (candidate.isEmpty() || !isSmeltable(level, furnace, candidate)) {
                continue;
            }
            if (current.isEmpty() || ItemStack.isSameItemSameComponents(current, candidate) && current.getCount() < current.getMaxStackSize()) {
                // An empty input slot takes up to the candidate's own max stack size.
                int room = current.isEmpty() ? candidate.getMaxStackSize() : current.getMaxStackSize() - current.getCount();
                int moved = Math.min(room, candidate.getCount());
                if (moved > 0) {
                    if (current.isEmpty()) {
                        // An empty slot gets a new copy; an occupied slot grows in place, which is
                        // why furnace.setChanged is called in that branch.
                        furnace.setItem(0, candidate.copyWithCount(moved));
                    } else {
                        current.grow(moved);
                        furnace.setChanged();
                    }
                    candidate.shrink(moved);
                    storage.setChanged();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same transfer as fillFurnaceInput, for the fuel slot. The early return on a full slot keeps
     * room above zero, and candidates are never empty, so at least one item moves.
     */
    private static boolean fillFurnaceFuel(AbstractFurnaceBlockEntity furnace, Container storage) {
        ItemStack current = furnace.getItem(1);
        if (!current.isEmpty() && current.getCount() >= current.getMaxStackSize()) {
            return false;
        }
        RecipeType<?> recipeType = furnaceRecipeType(furnace);
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            ItemStack candidate = storage.getItem(slot);
            if (candidate.isEmpty() || candidate.getBurnTime(recipeType) <= 0) {
                continue;
            }
            if (current.isEmpty() || ItemStack.isSameItemSameComponents(current, candidate)) {
                int room = current.isEmpty() ? candidate.getMaxStackSize() : current.getMaxStackSize() - current.getCount();
                int moved = Math.min(room, candidate.getCount());
                if (current.isEmpty()) {
                    furnace.setItem(1, candidate.copyWithCount(moved));
                } else {
                    current.grow(moved);
                    furnace.setChanged();
                }
                candidate.shrink(moved);
                storage.setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up a recipe of the furnace's own kind: smokers use smoking recipes, blast furnaces use
     * blasting recipes, and every other furnace uses smelting recipes.
     */
    private static boolean isSmeltable(ServerLevel level, AbstractFurnaceBlockEntity furnace, ItemStack stack) {
        SingleRecipeInput input = new SingleRecipeInput(stack);
        if (furnace instanceof SmokerBlockEntity) {
            return level.getRecipeManager().getRecipeFor(RecipeType.SMOKING, input, level).isPresent();
        }
        if (furnace instanceof BlastFurnaceBlockEntity) {
            return level.getRecipeManager().getRecipeFor(RecipeType.BLASTING, input, level).isPresent();
        }
        return level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, input, level).isPresent();
    }

    /**
     * Same mapping as isSmeltable, used for burn-time lookups so fuel values follow the furnace
     * kind.
     */
    private static RecipeType<?> furnaceRecipeType(AbstractFurnaceBlockEntity furnace) {
        if (furnace instanceof SmokerBlockEntity) {
            return RecipeType.SMOKING;
        }
        if (furnace instanceof BlastFurnaceBlockEntity) {
            return RecipeType.BLASTING;
        }
        return RecipeType.SMELTING;
    }

    /**
     * Scans 3 blocks out horizontally, 1 below and 2 above the post, in loaded chunks only, and
     * returns the furnace whose center is nearest the worker, or null if there is none.
     */
    private static AbstractFurnaceBlockEntity findFurnace(ServerLevel level, BlockPos post, GnomeEntity worker) {
        AbstractFurnaceBlockEntity closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (BlockPos candidate : BlockPos.betweenClosed(post.offset(-3, -1, -3), post.offset(3, 2, 3))) {
            if (!level.hasChunkAt(candidate)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(candidate);
            if (!(blockEntity instanceof AbstractFurnaceBlockEntity furnace)) {
                continue;
            }
            double distance = worker.distanceToSqr(Vec3.atCenterOf(candidate));
            if (distance < closestDistance) {
                closest = furnace;
                closestDistance = distance;
            }
        }
        return closest;
    }

    /**
     * Finds a quarry the same way workGarden finds a farm, then checks claim, mode unlock and
     * capacity in that order, walks to the anchor and starts mining.
     */
    private static void workGather(ServerLevel level, BlockPos post, GnomeEntity worker, UUID ownerId, ResourceLocation definitionId, int upgradeTier) {
        SoulQuarryBlockEntity quarry = level.getBlockEntity(post) instanceof SoulQuarryBlockEntity self && self.isOwnedBy(ownerId) ? self : null;
        double closestDistance = Double.MAX_VALUE;
        // As in workGarden, the scan ends on the iteration after quarry is set. Quarries owned by
        // someone else are skipped without being noted, so finding none gives "no_quarry".
        for (BlockPos candidate : BlockPos.betweenClosed(post.offset(-12, -3, -12), post.offset(12, 3, 12))) {
            if (quarry != null) {
                break;
            }
            if (!level.hasChunkAt(candidate) || !(level.getBlockEntity(candidate) instanceof SoulQuarryBlockEntity found)
                    || found.ownerId() != null && !found.isOwnedBy(ownerId)) {
                continue;
            }
            double distance = worker.distanceToSqr(Vec3.atCenterOf(candidate));
            if (distance < closestDistance) {
                quarry = found;
                closestDistance = distance;
            }
        }
        if (quarry == null) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "no_quarry");
            return;
        }
        if (!quarry.claim(ownerId)) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "foreign_quarry");
            return;
        }
        SoulQuarryMode mode = quarry.mode();
        // A locked mode stops the job before capacity is checked.
        if (!quarry.isModeUnlocked(mode)) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "quarry_mode_locked");
            return;
        }
        if (!quarry.canAccept(mode)) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "quarry_full");
            return;
        }
        BlockPos target = quarry.getBlockPos();
        if (!approachQuarry(level, post, worker, target)) {
            return;
        }
        // The quarry is told that mining has begun before the job record exists.
        quarry.beginMining(mode);
        beginWork(
            level,
            post,
            worker,
            PendingWorkKind.GATHER_RESOURCE,
            target,
            CompanionUpgradeItem.workDuration(mode.workTicks(), upgradeTier),
            mode
        );
    }

    /**
     * Returns the first container in scan order, not the nearest one, within the given horizontal
     * radius and from 1 below to 2 above the post; furnaces and workpost blocks are excluded so
     * they never act as storage. Example: radius 3 scans a 7 by 4 by 7 box.
     */
    private static Container findStorage(ServerLevel level, BlockPos post, int radius) {
        for (BlockPos candidate : BlockPos.betweenClosed(post.offset(-radius, -1, -radius), post.offset(radius, 2, radius))) {
            if (!level.hasChunkAt(candidate)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(candidate);
            if (blockEntity instanceof Container container && !(blockEntity instanceof AbstractFurnaceBlockEntity) && !(blockEntity instanceof SoulWorkerController)) {
                return container;
            }
        }
        return null;
    }

    /**
     * Returns true only when the worker is already in range, in which case it stops and faces the
     * target. Otherwise it requests a path to the target's center at its base height and returns
     * false with "moving" or "no_path".
     */
    private static boolean approach(ServerLevel level, BlockPos post, GnomeEntity worker, BlockPos target) {
        if (worker.distanceToSqr(Vec3.atCenterOf(target)) <= ACTION_DISTANCE_SQUARED) {
            worker.getNavigation().stop();
            lookAt(worker, target);
            return true;
        }

        boolean pathStarted = worker.getNavigation().moveTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, 1.0D);
        updateStatus(level, post, worker, pathStarted ? CompanionWorkVisualState.MOVING : CompanionWorkVisualState.BLOCKED,
            pathStarted ? "moving" : "no_path");
        return false;
    }

    /** Moves the worker to the quarry's work anchor, slightly above the quarry block's floor. */
    private static boolean approachQuarry(ServerLevel level, BlockPos post, GnomeEntity worker, BlockPos quarryPos) {
        // Only a real quarry block has a FACING value to read, so any other block ends with
        // "no_quarry".
        BlockState state = level.getBlockState(quarryPos);
        if (!(state.getBlock() instanceof SoulQuarryBlock)) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "no_quarry");
            return false;
        }
        Direction facing = state.getValue(SoulQuarryBlock.FACING);
        Vec3 anchor = quarryWorkAnchor(quarryPos);
        // The reach test is horizontal within 0.55 blocks and at most 0.35 blocks vertically; on
        // success the worker is snapped exactly onto the anchor and faces the vein block behind
        // the quarry.
        if (isAtQuarryWorkAnchor(worker, anchor, WORK_ANCHOR_REACHED_SQUARED)) {
            worker.getNavigation().stop();
            holdAtWorkAnchor(worker, anchor);
            lookAt(worker, quarryVeinPos(quarryPos, facing));
            return true;
        }

        // When no path starts but the worker is already close and the anchor is free,
        // place it on the anchor directly.
        Vec3 navigationTarget = quarryNavigationTarget(quarryPos);
        boolean pathStarted = worker.getNavigation().moveTo(navigationTarget.x, navigationTarget.y, navigationTarget.z, 1.0D);
        // This range check uses full 3D distance, unlike the horizontal reach test above.
        if (!pathStarted && worker.distanceToSqr(anchor) <= QUARRY_LOCAL_ENTRY_SQUARED
                && canOccupyAnchor(level, worker, anchor)) {
            holdAtWorkAnchor(worker, anchor);
            lookAt(worker, quarryVeinPos(quarryPos, facing));
            return true;
        }
        updateStatus(level, post, worker, pathStarted ? CompanionWorkVisualState.MOVING : CompanionWorkVisualState.BLOCKED,
            pathStarted ? "moving" : "no_path");
        return false;
    }

    /**
     * Farm counterpart of approachQuarry, using a plain 3D reach test on the side anchor and no
     * direct-placement fallback.
     */
    private static boolean approachFarm(ServerLevel level, BlockPos post, GnomeEntity worker, BlockPos farmPos) {
        BlockState state = level.getBlockState(farmPos);
        if (!(state.getBlock() instanceof SoulFarmBlock)) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "no_farm");
            return false;
        }
        Direction facing = state.getValue(SoulFarmBlock.FACING);
        // Example: a farm facing north at z = 10 gets anchor z = 10 + 0.5 - 0.82 = 9.68, inside
        // the block north of it, at the farm's own base height.
        Vec3 anchor = workAnchor(farmPos, facing);
        if (worker.distanceToSqr(anchor) <= WORK_ANCHOR_REACHED_SQUARED) {
            worker.getNavigation().stop();
            holdAtWorkAnchor(worker, anchor);
            lookAt(worker, farmPos);
            return true;
        }
        boolean pathStarted = worker.getNavigation().moveTo(anchor.x, anchor.y, anchor.z, 1.0D);
        updateStatus(level, post, worker, pathStarted ? CompanionWorkVisualState.MOVING : CompanionWorkVisualState.BLOCKED,
            pathStarted ? "moving" : "no_path");
        return false;
    }

    /**
     * Uses the base animation length and no modes.
     */
    private static void beginWork(ServerLevel level, BlockPos post, GnomeEntity worker, PendingWorkKind kind, BlockPos target) {
        beginWork(level, post, worker, kind, target, WORK_ANIMATION_TICKS, null, null);
    }

    /**
     * Form used for forge and gather jobs; the farm mode is always null here.
     */
    private static void beginWork(ServerLevel level, BlockPos post, GnomeEntity worker, PendingWorkKind kind, BlockPos target, int durationTicks, SoulQuarryMode quarryMode) {
        beginWork(level, post, worker, kind, target, durationTicks, quarryMode, null);
    }

    /**
     * Starts the farm's growing state for this mode before the job is recorded; if the target has
     * no farm block entity, that call is skipped but the job is still recorded.
     */
    private static void beginFarmWork(ServerLevel level, BlockPos post, GnomeEntity worker, BlockPos target, int durationTicks, SoulFarmMode farmMode) {
        if (level.getBlockEntity(target) instanceof SoulFarmBlockEntity farm) {
            farm.beginGrowing(farmMode);
        }
        beginWork(level, post, worker, PendingWorkKind.FARM_RESOURCE, target, durationTicks, null, farmMode);
    }

    /**
     * Stops the worker, turns it toward the work, equips the tool for the kind, and records the
     * job with startedAt and lastObservedAt set to now and completeAt set to now plus
     * durationTicks. Example: a 60-tick job started at tick 2000 completes on the first ensure
     * tick at or after 2060.
     */
    private static void beginWork(ServerLevel level, BlockPos post, GnomeEntity worker, PendingWorkKind kind, BlockPos target, int durationTicks, SoulQuarryMode quarryMode, SoulFarmMode farmMode) {
        worker.getNavigation().stop();
        BlockState targetState = level.getBlockState(target);
        // Quarry work faces the vein block behind the quarry; all other kinds face the target
        // block.
        if (kind == PendingWorkKind.GATHER_RESOURCE && targetState.getBlock() instanceof SoulQuarryBlock) {
            lookAt(worker, quarryVeinPos(target, targetState.getValue(SoulQuarryBlock.FACING)));
        } else {
            lookAt(worker, target);
        }
        CompanionWorkTool tool = workTool(level, kind, target);
        worker.setWorkTool(tool);
        PENDING_WORK.put(worker.getUUID(), new PendingWork(
            kind,
            target.immutable(),
            level.getGameTime(),
            level.getGameTime() + durationTicks,
            level.getGameTime(),
            durationTicks,
            tool,
            quarryMode,
            farmMode
        ));
        updateStatus(level, post, worker, CompanionWorkVisualState.WORKING, "working");
    }

    /**
     * Runs once per ensure tick for the worker's job: it cancels the job if the target or the
     * worker's position is no longer valid, holds the worker in place, updates farm growth,
     * restarts stale jobs, and completes the job once its time is reached.
     */
    private static void continuePendingWork(ServerLevel level, BlockPos post, BlockState postState, GnomeEntity worker, UUID ownerId, ResourceLocation definitionId, PendingWork pending) {
        // remove(key, value) removes only if the map still holds this exact record, so a different
        // job stored under the same worker is left alone.
        if (pending.kind() == PendingWorkKind.GATHER_RESOURCE && !canContinueQuarryWork(level, worker, pending.target())) {
            PENDING_WORK.remove(worker.getUUID(), pending);
            updateStatus(level, post, worker, CompanionWorkVisualState.IDLE, "starting");
            return;
        }
        // A cancelled farm job clears the farm's growth stage so no half-grown crop stays on
        // display.
        if (pending.kind() == PendingWorkKind.FARM_RESOURCE && !canContinueFarmWork(level, worker, pending.target(), pending.farmMode())) {
            if (level.getBlockEntity(pending.target()) instanceof SoulFarmBlockEntity farm) {
                farm.setGrowthStage(0);
            }
            PENDING_WORK.remove(worker.getUUID(), pending);
            updateStatus(level, post, worker, CompanionWorkVisualState.IDLE, "starting");
            return;
        }

        worker.getNavigation().stop();
        // Farm and quarry workers are put back on their anchors; forge targets have no anchor, so
        // the worker stays where it is.
        holdAtWorkTarget(level, worker, pending.target());
        if (pending.kind() == PendingWorkKind.GATHER_RESOURCE && level.getBlockState(pending.target()).getBlock() instanceof SoulQuarryBlock) {
            BlockState quarryState = level.getBlockState(pending.target());
            lookAt(worker, quarryVeinPos(pending.target(), quarryState.getValue(SoulQuarryBlock.FACING)));
        } else {
            lookAt(worker, pending.target());
        }
        worker.setWorkTool(pending.tool());
        updateStatus(level, post, worker, CompanionWorkVisualState.WORKING, "working");
        long gameTime = level.getGameTime();
        // Growth runs from 0 to 3 over the job as elapsed * 4 / duration, capped at 3. Example: in
        // a 100-tick job, 50 ticks give stage 2, and 75 or more give stage 3.
        if (pending.kind() == PendingWorkKind.FARM_RESOURCE && level.getBlockEntity(pending.target()) instanceof SoulFarmBlockEntity farm) {
            long elapsed = Math.max(0L, gameTime - pending.startedAt());
            int growth = (int) Math.min(3L, elapsed * 4L / Math.max(1, pending.durationTicks()));
            farm.setGrowthStage(growth);
        }
        // On ensure ticks the gap since the last observation is normally 20; a gap above 40 means
        // this method was not called for more than two ensure intervals.
        if (gameTime - pending.lastObservedAt() > WORK_INTERVAL_TICKS) {
            // Too long since the last observation: restart the work timer for the same action.
            if (pending.kind() == PendingWorkKind.FARM_RESOURCE
                    && level.getBlockEntity(pending.target()) instanceof SoulFarmBlockEntity staleFarm) {
                staleFarm.setGrowthStage(0);
            }
            // The restarted job keeps its kind, target, tool, duration and modes, but counts its
            // full duration again from now, so completion waits for a later tick.
            PENDING_WORK.put(worker.getUUID(), new PendingWork(
                pending.kind(),
                pending.target(),
                gameTime,
                gameTime + pending.durationTicks(),
                gameTime,
                pending.durationTicks(),
                pending.tool(),
                pending.quarryMode(),
                pending.farmMode()
            ));
            return;
        }
        // Records this tick as observed while keeping the original start and completion times.
        PendingWork observed = new PendingWork(pending.kind(), pending.target(), pending.startedAt(), pending.completeAt(),
            gameTime, pending.durationTicks(), pending.tool(), pending.quarryMode(), pending.farmMode());
        PENDING_WORK.put(worker.getUUID(), observed);
        if (gameTime < observed.completeAt()) {
            return;
        }

        // The job is removed before completion runs, so the worker is free to pick new work on the
        // next ensure tick.
        PENDING_WORK.remove(worker.getUUID(), observed);
        completePendingWork(level, post, worker, ownerId, definitionId, observed);
    }

    /**
     * The quarry block and its block entity must still exist, and the worker must be within 0.65
     * blocks horizontally and 0.35 blocks vertically of the anchor.
     */
    private static boolean canContinueQuarryWork(ServerLevel level, GnomeEntity worker, BlockPos quarryPos) {
        BlockState state = level.getBlockState(quarryPos);
        if (!(state.getBlock() instanceof SoulQuarryBlock)
                || !(level.getBlockEntity(quarryPos) instanceof SoulQuarryBlockEntity)) {
            return false;
        }
        Vec3 anchor = quarryWorkAnchor(quarryPos);
        return isAtQuarryWorkAnchor(worker, anchor, WORK_ANCHOR_CONTINUE_SQUARED);
    }

    /**
     * Besides the block, block entity and anchor range, the farm's CROP value must equal the job
     * mode's ordinal, so changing the crop cancels the job.
     */
    private static boolean canContinueFarmWork(ServerLevel level, GnomeEntity worker, BlockPos farmPos, SoulFarmMode mode) {
        BlockState state = level.getBlockState(farmPos);
        if (!(state.getBlock() instanceof SoulFarmBlock)
                || !(level.getBlockEntity(farmPos) instanceof SoulFarmBlockEntity) || mode == null
                || state.getValue(SoulFarmBlock.CROP) != mode.ordinal()) {
            return false;
        }
        Vec3 anchor = workAnchor(farmPos, state.getValue(SoulFarmBlock.FACING));
        return worker.distanceToSqr(anchor) <= WORK_ANCHOR_CONTINUE_SQUARED;
    }

    /**
     * Dispatches on the job kind; each branch checks its target again because the world may have
     * changed while the job ran.
     */
    private static void completePendingWork(ServerLevel level, BlockPos post, GnomeEntity worker, UUID ownerId, ResourceLocation definitionId, PendingWork pending) {
        switch (pending.kind()) {
            case FORGE_OUTPUT -> completeForgeOutput(level, post, worker, ownerId, definitionId, pending.target());
            case FORGE_INPUT -> completeForgeInput(level, post, worker, pending.target());
            case FORGE_FUEL -> completeForgeFuel(level, post, worker, pending.target());
            case GATHER_RESOURCE -> completeGather(level, post, worker, ownerId, definitionId, pending.target(), pending.quarryMode());
            case FARM_RESOURCE -> completeFarm(level, post, worker, ownerId, definitionId, pending.target(), pending.farmMode());
        }
    }

    /**
     * Storage is looked up again, and the output is moved only if it still fits whole; otherwise
     * nothing moves and the status says why.
     */
    private static void completeForgeOutput(ServerLevel level, BlockPos post, GnomeEntity worker, UUID ownerId, ResourceLocation definitionId, BlockPos target) {
        Container storage = findStorage(level, post, 3);
        BlockEntity blockEntity = level.getBlockEntity(target);
        if (storage == null || !(blockEntity instanceof AbstractFurnaceBlockEntity furnace)) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, storage == null ? "no_storage" : "no_furnace");
            return;
        }

        ItemStack output = furnace.getItem(2);
        if (!output.isEmpty() && canFitAll(storage, List.of(output))) {
            // insertInto works on a copy of the output, and whatever does not fit goes back into
            // the output slot; after the fit check above, that remainder is normally empty.
            ItemStack remainder = insertInto(storage, output.copy());
            furnace.setItem(2, remainder);
            furnace.setChanged();
            // Both storage and furnace are marked changed because stacks were grown or replaced in
            // place.
            markChanged(storage);
            publishWorkCompleted(level, post, ownerId, definitionId, CompanionWorkAction.FORGE_OUTPUT_COLLECTED);
            updateStatus(level, post, worker, CompanionWorkVisualState.IDLE, "completed");
            return;
        }
        updateStatus(level, post, worker, output.isEmpty() ? CompanionWorkVisualState.IDLE : CompanionWorkVisualState.BLOCKED,
            output.isEmpty() ? "no_forge_task" : "storage_full");
    }

    /**
     * Reports "completed" when an item moved, and "no_forge_task" when storage no longer held
     * anything suitable.
     */
    private static void completeForgeInput(ServerLevel level, BlockPos post, GnomeEntity worker, BlockPos target) {
        Container storage = findStorage(level, post, 3);
        BlockEntity blockEntity = level.getBlockEntity(target);
        if (storage == null || !(blockEntity instanceof AbstractFurnaceBlockEntity furnace)) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, storage == null ? "no_storage" : "no_furnace");
            return;
        }
        boolean changed = fillFurnaceInput(level, furnace, storage);
        updateStatus(level, post, worker, changed ? CompanionWorkVisualState.IDLE : CompanionWorkVisualState.BLOCKED,
            changed ? "completed" : "no_forge_task");
    }

    /**
     * Fuel counterpart of completeForgeInput.
     */
    private static void completeForgeFuel(ServerLevel level, BlockPos post, GnomeEntity worker, BlockPos target) {
        Container storage = findStorage(level, post, 3);
        BlockEntity blockEntity = level.getBlockEntity(target);
        if (storage == null || !(blockEntity instanceof AbstractFurnaceBlockEntity furnace)) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, storage == null ? "no_storage" : "no_furnace");
            return;
        }
        boolean changed = fillFurnaceFuel(furnace, storage);
        updateStatus(level, post, worker, changed ? CompanionWorkVisualState.IDLE : CompanionWorkVisualState.BLOCKED,
            changed ? "completed" : "no_forge_task");
    }

    /**
     * Ownership, mode unlock and capacity are checked again at completion; a false result from
     * produce is reported as "quarry_full".
     */
    private static void completeGather(ServerLevel level, BlockPos post, GnomeEntity worker, UUID ownerId, ResourceLocation definitionId, BlockPos target, SoulQuarryMode mode) {
        if (!(level.getBlockEntity(target) instanceof SoulQuarryBlockEntity quarry) || !quarry.isOwnedBy(ownerId) || mode == null) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "no_quarry");
            return;
        }
        if (!quarry.isModeUnlocked(mode)) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "quarry_mode_locked");
            return;
        }
        if (!quarry.produce(mode)) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "quarry_full");
            return;
        }
        // Plays a level event at the quarry, passing the quarry block's state id as data.
        level.levelEvent(2001, target, Block.getId(level.getBlockState(target)));
        publishWorkCompleted(level, post, ownerId, definitionId, CompanionWorkAction.GATHER_RESOURCE_PRODUCED);
        updateStatus(level, post, worker, CompanionWorkVisualState.IDLE, "completed");
    }

    /**
     * Growth is cleared before produce, so the display resets even when the farm is full and
     * nothing is produced.
     */
    private static void completeFarm(ServerLevel level, BlockPos post, GnomeEntity worker, UUID ownerId,
                                     ResourceLocation definitionId, BlockPos target, SoulFarmMode mode) {
        BlockState state = level.getBlockState(target);
        if (!(state.getBlock() instanceof SoulFarmBlock)
                || !(level.getBlockEntity(target) instanceof SoulFarmBlockEntity farm) || !farm.isOwnedBy(ownerId)
                || mode == null || state.getValue(SoulFarmBlock.CROP) != mode.ordinal()) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "no_farm");
            return;
        }
        farm.setGrowthStage(0);
        if (!farm.produce(mode)) {
            updateStatus(level, post, worker, CompanionWorkVisualState.BLOCKED, "farm_full");
            return;
        }
        // Plays a level event above the farm only after produce succeeds.
        level.levelEvent(1505, target.above(), 0);
        publishWorkCompleted(level, post, ownerId, definitionId, CompanionWorkAction.FARM_RESOURCE_PRODUCED);
        updateStatus(level, post, worker, CompanionWorkVisualState.IDLE, "completed");
    }

    /**
     * Turns body and head toward the block center and sets the look target there. The yaw
     * subtracts 90 because entity yaw 0 faces +z while atan2 measures from +x; for example, a
     * target due south along +z gives atan2 = 90 and yaw 0.
     */
    private static void lookAt(GnomeEntity worker, BlockPos target) {
        double targetX = target.getX() + 0.5D;
        double targetY = target.getY() + 0.5D;
        double targetZ = target.getZ() + 0.5D;
        float yaw = (float) (Math.atan2(targetZ - worker.getZ(), targetX - worker.getX()) * 180.0D / Math.PI) - 90.0F;
        worker.setYRot(yaw);
        worker.setYBodyRot(yaw);
        worker.setYHeadRot(yaw);
        worker.getLookControl().setLookAt(targetX, targetY, targetZ, 90.0F, 90.0F);
    }

    /**
     * Returns a point WORK_FACE_OFFSET out from the block center along the facing, at the block's
     * base height; only the horizontal steps of the facing are used.
     */
    private static Vec3 workAnchor(BlockPos station, Direction facing) {
        return new Vec3(
                station.getX() + 0.5D + facing.getStepX() * WORK_FACE_OFFSET,
                station.getY(),
                station.getZ() + 0.5D + facing.getStepZ() * WORK_FACE_OFFSET
        );
    }

    /**
     * Center of the quarry block, raised by QUARRY_FLOOR_HEIGHT above its base.
     */
    private static Vec3 quarryWorkAnchor(BlockPos station) {
        return new Vec3(station.getX() + 0.5D, station.getY() + QUARRY_FLOOR_HEIGHT, station.getZ() + 0.5D);
    }

    /** Navigation targets the block above the quarry. */
    private static Vec3 quarryNavigationTarget(BlockPos station) {
        return Vec3.atBottomCenterOf(station.above());
    }

    /**
     * Compares the horizontal distance squared with the given limit and the vertical offset with a
     * fixed 0.35, so a worker a block above or below the anchor never counts as being on it.
     */
    private static boolean isAtQuarryWorkAnchor(GnomeEntity worker, Vec3 anchor, double horizontalDistanceSquared) {
        double offsetX = worker.getX() - anchor.x;
        double offsetZ = worker.getZ() - anchor.z;
        return offsetX * offsetX + offsetZ * offsetZ <= horizontalDistanceSquared
                && Math.abs(worker.getY() - anchor.y) <= 0.35D;
    }

    /**
     * Moves the worker's current bounding box to the anchor and returns true when that box
     * collides with nothing.
     */
    private static boolean canOccupyAnchor(ServerLevel level, GnomeEntity worker, Vec3 anchor) {
        AABB destination = worker.getBoundingBox().move(
                anchor.x - worker.getX(),
                anchor.y - worker.getY(),
                anchor.z - worker.getZ()
        );
        return level.noCollision(worker, destination);
    }

    /**
     * The block on the side opposite the facing, which the quarry worker faces while mining.
     */
    private static BlockPos quarryVeinPos(BlockPos station, Direction facing) {
        return station.relative(facing.getOpposite());
    }

    /**
     * Non-station workposts have no facing, so their home is the top center of the block above
     * them.
     */
    private static Vec3 workerHome(BlockPos station, BlockState state) {
        Direction facing = stationFacing(state);
        return facing == null ? Vec3.atBottomCenterOf(station.above()) : workAnchor(station, facing);
    }

    /**
     * Farm and quarry blocks are dedicated stations; any other workpost block is treated as a
     * plain post.
     */
    private static boolean isDedicatedStation(BlockState state) {
        return state.getBlock() instanceof SoulFarmBlock || state.getBlock() instanceof SoulQuarryBlock;
    }

    /**
     * Null for blocks that are neither a farm nor a quarry, which callers treat as having no
     * station rules.
     */
    private static Direction stationFacing(BlockState state) {
        if (state.getBlock() instanceof SoulFarmBlock) {
            return state.getValue(SoulFarmBlock.FACING);
        }
        if (state.getBlock() instanceof SoulQuarryBlock) {
            return state.getValue(SoulQuarryBlock.FACING);
        }
        return null;
    }

    /**
     * The work cell comes from SoulStationStructure.workPosition. The cell and the block below it
     * must both be in loaded chunks, the cell must have no collision, and the floor's top face
     * must be sturdy; non-station posts always pass.
     */
    private static boolean hasSafeStationWorkCell(ServerLevel level, BlockPos station, BlockState state) {
        Direction facing = stationFacing(state);
        if (facing == null) {
            return true;
        }
        BlockPos workCell = SoulStationStructure.workPosition(station, facing);
        BlockPos floor = workCell.below();
        return level.hasChunkAt(workCell) && level.hasChunkAt(floor)
                && level.getBlockState(workCell).getCollisionShape(level, workCell).isEmpty()
                && level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP);
    }

    /**
     * Projects the worker's offset from the block center onto the station's right and back axes.
     * Example: facing north, right is east and back is south, so a worker 1 block south of center
     * has depth 1 and lateral 0 and is on the footprint, which spans 1.5 to either side, 0.5 in
     * front to 2.5 behind, and up to 2 blocks above the base.
     */
    private static boolean isOnStationFootprint(GnomeEntity worker, BlockPos station, BlockState state) {
        Direction facing = stationFacing(state);
        if (facing == null) {
            return false;
        }
        Direction right = facing.getClockWise();
        Direction back = facing.getOpposite();
        double offsetX = worker.getX() - (station.getX() + 0.5D);
        double offsetZ = worker.getZ() - (station.getZ() + 0.5D);
        double lateral = offsetX * right.getStepX() + offsetZ * right.getStepZ();
        double depth = offsetX * back.getStepX() + offsetZ * back.getStepZ();
        return Math.abs(lateral) <= 1.5D && depth >= -0.5D && depth <= 2.5D
                && worker.getY() >= station.getY() - 0.25D && worker.getY() <= station.getY() + 2.0D;
    }

    /**
     * Keeps vertical speed, so the worker still falls or settles while it is pinned horizontally.
     */
    private static void holdAtWorkAnchor(GnomeEntity worker, Vec3 anchor) {
        worker.setPos(anchor.x, anchor.y, anchor.z);
        worker.setDeltaMovement(0.0D, worker.getDeltaMovement().y, 0.0D);
    }

    /**
     * Only farm and quarry targets have anchors; other targets leave the worker's position alone.
     */
    private static void holdAtWorkTarget(ServerLevel level, GnomeEntity worker, BlockPos target) {
        BlockState state = level.getBlockState(target);
        if (state.getBlock() instanceof SoulQuarryBlock) {
            holdAtWorkAnchor(worker, quarryWorkAnchor(target));
        } else if (state.getBlock() instanceof SoulFarmBlock) {
            holdAtWorkAnchor(worker, workAnchor(target, state.getValue(SoulFarmBlock.FACING)));
        }
    }

    /**
     * Accepts null so callers can pass a Map.remove result directly; only farm jobs have growth to
     * clear.
     */
    private static void resetPendingTarget(ServerLevel level, PendingWork pending) {
        if (pending != null && pending.kind() == PendingWorkKind.FARM_RESOURCE
                && level.getBlockEntity(pending.target()) instanceof SoulFarmBlockEntity farm) {
            farm.setGrowthStage(0);
        }
    }

    /**
     * Every status change goes through here, and any state other than WORKING also puts the
     * worker's tool back to DEFAULT.
     */
    private static void updateStatus(ServerLevel level, BlockPos post, GnomeEntity worker, CompanionWorkVisualState visualState, String statusKey) {
        WORK_STATUSES.put(new WorkpostAddress(level.dimension(), post.immutable()), statusKey);
        worker.setWorkVisualState(visualState);
        if (visualState != CompanionWorkVisualState.WORKING) {
            worker.setWorkTool(CompanionWorkTool.DEFAULT);
        }
    }

    /**
     * Picks the tool shown while working: a pickaxe for quarry jobs, a hoe for farm jobs and a
     * hammer for the three forge jobs.
     */
    private static CompanionWorkTool workTool(ServerLevel level, PendingWorkKind kind, BlockPos target) {
        return switch (kind) {
            case GATHER_RESOURCE -> CompanionWorkTool.PICKAXE;
            case FARM_RESOURCE -> CompanionWorkTool.HOE;
            case FORGE_OUTPUT, FORGE_INPUT, FORGE_FUEL -> CompanionWorkTool.HAMMER;
        };
    }

    /**
     * True when any slot holds the given item, whatever its count.
     */
    private static boolean hasItem(Container storage, Item item) {
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            if (storage.getItem(slot).is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the fit without changing storage, by inserting copies into a SimpleContainer filled
     * with copies of every slot; returns false at the first stack that leaves a remainder.
     */
    private static boolean canFitAll(Container storage, List<ItemStack> stacks) {
        SimpleContainer snapshot = new SimpleContainer(storage.getContainerSize());
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            snapshot.setItem(slot, storage.getItem(slot).copy());
        }
        for (ItemStack stack : stacks) {
            if (!insertInto(snapshot, stack.copy()).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills in two passes. The first tops up partial stacks of the same item and components; the
     * second places the rest into empty slots that accept it, each capped by the smaller of the
     * container and item max stack sizes. It returns what did not fit and leaves the source
     * unchanged. Example: 20 items and a slot holding 50 of 64 put 14 in that slot and 6 in an
     * empty slot.
     */
    private static ItemStack insertInto(Container storage, ItemStack source) {
        ItemStack remainder = source.copy();
        for (int slot = 0; slot < storage.getContainerSize() && !remainder.isEmpty(); slot++) {
            ItemStack existing = storage.getItem(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, remainder) && existing.getCount() < existing.getMaxStackSize()) {
                int moved = Math.min(remainder.getCount(), existing.getMaxStackSize() - existing.getCount());
                // Grows the existing stack in place, which does not mark the container changed;
                // callers do that afterwards.
                existing.grow(moved);
                remainder.shrink(moved);
            }
        }
        for (int slot = 0; slot < storage.getContainerSize() && !remainder.isEmpty(); slot++) {
            if (storage.getItem(slot).isEmpty() && storage.canPlaceItem(slot, remainder)) {
                int moved = Math.min(remainder.getCount(), Math.min(storage.getMaxStackSize(), remainder.getMaxStackSize()));
                storage.setItem(slot, remainder.copyWithCount(moved));
                remainder.shrink(moved);
            }
        }
        return remainder;
    }

    /**
     * Removes one item from the first slot that holds it and marks storage changed; returns false
     * when no slot holds it.
     */
    private static boolean consumeOne(Container storage, Item item) {
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            ItemStack stack = storage.getItem(slot);
            if (!stack.is(item)) {
                continue;
            }
            stack.shrink(1);
            storage.setChanged();
            return true;
        }
        return false;
    }

    /**
     * Calls setChanged on the container, and again through BlockEntity when the container is a
     * block entity.
     */
    private static void markChanged(Container storage) {
        storage.setChanged();
        if (storage instanceof BlockEntity blockEntity) {
            blockEntity.setChanged();
        }
    }

    /**
     * Posts the completion on the NeoForge event bus with the post position, owner, definition and
     * action.
     */
    private static void publishWorkCompleted(ServerLevel level, BlockPos post, UUID ownerId, ResourceLocation definitionId, CompanionWorkAction action) {
        NeoForge.EVENT_BUS.post(new CompanionWorkCompletedEvent(level, ownerId, definitionId, post, action));
    }

    /**
     * Kinds of recorded job; the three forge kinds carry no mode, while gather and farm jobs carry
     * their own mode.
     */
    private enum PendingWorkKind {
        FORGE_OUTPUT,
        FORGE_INPUT,
        FORGE_FUEL,
        GATHER_RESOURCE,
        FARM_RESOURCE
    }

    /**
     * One recorded job: completeAt is startedAt plus durationTicks, lastObservedAt is the last
     * tick at which continuePendingWork saw the job, and at most one of quarryMode or farmMode is
     * set, matching the kind.
     */
    private record PendingWork(PendingWorkKind kind, BlockPos target, long startedAt, long completeAt, long lastObservedAt,
                               int durationTicks, CompanionWorkTool tool, SoulQuarryMode quarryMode, SoulFarmMode farmMode) {
    }

    /**
     * Key for the status map; including the dimension keeps posts at the same coordinates in
     * different dimensions apart.
     */
    private record WorkpostAddress(ResourceKey<Level> dimension, BlockPos pos) {
    }
}
