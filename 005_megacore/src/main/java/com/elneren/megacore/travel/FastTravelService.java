/*
 * Tracks which authored world locations a party has discovered and unlocked for fast travel, and
 * moves players between them. Every twentieth server tick of each live, non-spectating player,
 * nearby committed points of interest are checked; personal visits, party discovery and
 * policy-permitted unlocks are written to FastTravelWorldData, then the party is resynced and new
 * discoveries announced. sync rebuilds the client list after repairing unlocks for visited sites.
 * travel checks player state, unlock status and a teleport stone, searches around the location's
 * anchors for a spot the player can stand on, teleports, then consumes a stone. The static policy
 * field is shared by every check and replaced through configure.
 */
package com.elneren.megacore.travel;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.combat.PlayerCombatState;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.AuthoredLocationQuestReferences;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.LocationRef;
import com.elneren.megacore.location.LocationScope;
import com.elneren.megacore.location.PortalArrivalBoundary;
import com.elneren.megacore.network.FastTravelSyncPayload;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds only static members; the private constructor stops instances from being made.
 */
public final class FastTravelService {
    /**
     * Key of the world-singleton shelter that initializePlayer discovers and unlocks for every
     * party.
     */
    public static final ResourceLocation SHELTER_ID =
            ResourceLocation.fromNamespaceAndPath("megacore", "shelter");
    /**
     * Passed to QuestService after each completed travel, once the stone has been consumed.
     */
    public static final ResourceLocation TELEPORT_STONE_USED_TRIGGER =
            ResourceLocation.fromNamespaceAndPath("megacore", "teleport_stone_used");
    private static final ResourceLocation OVERWORLD_ID = Level.OVERWORLD.location();
    /**
     * Outermost ring, in blocks from the anchor on the larger axis, that the ground searches try;
     * radius 12 spans a 25 by 25 square.
     */
    private static final int SAFE_SEARCH_RADIUS = 12;
    /**
     * Half-width of the horizontal square scanned for a portal block for rifts and by the
     * two-argument findPortalApproach; other non-home kinds scan with 2.
     */
    private static final int PORTAL_SCAN_RADIUS = 8;
    /**
     * With 2 below and 5 above, each scanned column checks 8 heights; at radius 8 that is 17 * 17
     * * 8 = 2312 block reads.
     */
    private static final int PORTAL_SCAN_DOWN = 2;
    private static final int PORTAL_SCAN_UP = 5;

    /**
     * Built from an empty set until configure replaces it; every permits check in this class reads
     * this one field, so a change applies to all players at once.
     */
    private static FastTravelPolicy policy = new FastTravelPolicy(Set.of());

    private FastTravelService() {}

    /**
     * Registers combat tracking, which travel consults through PlayerCombatState.blocksTravel,
     * then the tick listener at highest priority.
     */
    public static void register() {
        PlayerCombatState.register();
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, FastTravelService::onPlayerTick);
    }

    private static void onPlayerTick(final PlayerTickEvent.Post event) {
        // Client-side players fail the ServerPlayer pattern; the modulo limits the scan to one in
        // 20 ticks, so tickCount 40 runs and 41 is skipped.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0
                || !player.isAlive() || player.isSpectator()) return;
        // Uses the world data of the level the player is standing in and the current authored
        // snapshot.
        var changes = recordNearbyPhysicalVisits(FastTravelWorldData.get(player.serverLevel()),
                PartyContext.partyId(player), player.getUUID(),
                AuthoredLocationAuthority.snapshot(player.getServer()).records(),
                player.level().dimension().location(), player.position(), policy);
        // Publishes each changed record in the order the records were iterated.
        changes.forEach((record, result) -> publishPhysicalVisit(player, record, result));
    }

    /**
     * Takes every input as a parameter instead of reading a player or server. Returns only records
     * whose visit changed at least one flag, keyed in iteration order by the LinkedHashMap.
     */
    static Map<AuthoredLocationRecord, VisitResult> recordNearbyPhysicalVisits(
            FastTravelWorldData data, UUID partyId, UUID playerId,
            Iterable<AuthoredLocationRecord> records, net.minecraft.resources.ResourceLocation dimension,
            Vec3 position, FastTravelPolicy policy) {
        var changed = new LinkedHashMap<AuthoredLocationRecord, VisitResult>();
        for (var record : records) {
            if (!isPhysicalVisit(record, dimension, position)) continue;
            var result = recordPhysicalVisit(data, partyId, playerId, record, policy);
            if (result.changed()) changed.put(record, result);
        }
        return changed;
    }

    /**
     * True only for committed, world-scoped points of interest in the same dimension, when the
     * position is inside the structure box grown by 8 blocks or within 20 blocks of an anchor.
     */
    static boolean isPhysicalVisit(AuthoredLocationRecord record,
            net.minecraft.resources.ResourceLocation dimension, Vec3 position) {
        if (record.scope() != LocationScope.WORLD
                || record.lifecycle() != LocationLifecycle.COMMITTED
                || !record.dimension().equals(dimension)
                || !AuthoredLocationCatalog.require(record.key().definitionId()).isPointOfInterest()) return false;
        // Inside the grown box is enough; outside it the check falls through to the anchor
        // distance instead of failing.
        if (record.structureBounds().isPresent()) {
            var bounds = record.structureBounds().orElseThrow().toBoundingBox();
            if (AABB.of(bounds).inflate(8.0D).contains(position)) return true;
        }
        // Prefers the ENTRANCE anchor, then SAFE_ARRIVAL, then PRIMARY. The PRIMARY lookup is an
        // argument, so it runs even when ENTRANCE exists.
        BlockPos entrance = record.anchors().getOrDefault(LocationAnchorRole.ENTRANCE,
                record.anchors().getOrDefault(LocationAnchorRole.SAFE_ARRIVAL,
                        record.requireAnchor(LocationAnchorRole.PRIMARY)));
        // Compares squared distance with 400 to skip a square root; an offset of 12 and 16 blocks
        // gives 144 + 256 = 400 and still counts.
        return Vec3.atBottomCenterOf(entrance).distanceToSqr(position) <= 20D * 20D;
    }

    /**
     * A null policy throws NullPointerException and leaves the previous policy in place.
     */
    public static void configure(final FastTravelPolicy updatedPolicy) {
        policy = Objects.requireNonNull(updatedPolicy);
    }

    /**
     * Always uses the overworld's world data. Throws IllegalStateException when the shelter record
     * is absent or has no SAFE_ARRIVAL anchor, so the shelter must be authored before any player
     * is initialized.
     */
    public static void initializePlayer(final ServerPlayer player) {
        var overworld = player.getServer().overworld();
        var data = FastTravelWorldData.get(overworld);
        var partyId = PartyContext.partyId(player);
        var shelterKey = LocationKey.worldSingleton(SHELTER_ID);
        var record = AuthoredLocationAuthority.record(player.getServer(), shelterKey)
                .filter(candidate -> candidate.anchors()
                        .containsKey(LocationAnchorRole.SAFE_ARRIVAL))
                .orElseThrow(() -> new IllegalStateException(
                        "Canonical shelter location is unavailable"));
        // Both calls skip policy.permits, so the shelter is unlocked whatever the policy says.
        data.discover(partyId, record.key());
        data.unlock(partyId, record.key());
        // Then unlocks every other permitted record this party discovered or this player visited.
        reconcileVisitedUnlocks(player, data, partyId);
    }

    /**
     * Returns false when no record resolves for the quest; otherwise follows discoverLocation's
     * rules.
     */
    public static boolean discoverQuestLocation(
            final ServerPlayer player,
            final QuestDefinition definition
    ) {
        var record = recordForQuest(player, definition).orElse(null);
        if (record == null) return false;
        return discoverLocation(player, record.key());
    }

    public static boolean discoverLocation(
            final ServerPlayer player,
            final LocationKey key
    ) {
        // Returns true only if the visit changed something. The record must be committed and in
        // the player's dimension. Points of interest also need the player physically present,
        // while other kinds are discovered from anywhere in that dimension.
        if (!player.isAlive() || player.isSpectator()) return false;
        var record = AuthoredLocationAuthority.record(player.getServer(), key)
                .filter(candidate -> candidate.lifecycle() == LocationLifecycle.COMMITTED)
                .filter(candidate -> candidate.dimension().equals(player.level().dimension().location()))
                .filter(candidate -> !AuthoredLocationCatalog.require(candidate.key().definitionId())
                        .isPointOfInterest()
                        || isPhysicalVisit(candidate, player.level().dimension().location(),
                                player.position()))
                .orElse(null);
        return record != null && discoverPhysicalVisit(player, record);
    }

    /**
     * Writes to the current level's data and publishes only when at least one VisitResult flag
     * changed.
     */
    private static boolean discoverPhysicalVisit(
            final ServerPlayer player,
            final AuthoredLocationRecord record
    ) {
        var partyId = PartyContext.partyId(player);
        var data = FastTravelWorldData.get(player.serverLevel());
        var result = recordPhysicalVisit(data, partyId, player.getUUID(), record, policy);
        if (!result.changed()) return false;
        publishPhysicalVisit(player, record, result);
        return true;
    }

    /**
     * A new personal visit or unlock alone still triggers a sync but no chat message; the log line
     * is written for every published visit.
     */
    private static void publishPhysicalVisit(
            final ServerPlayer player, final AuthoredLocationRecord record, final VisitResult result
    ) {
        for (var member : PartyContext.onlineMembers(player.getServer())) {
            // Each online member gets a full list with no notice, even when only the visiting
            // player's own visit flag changed.
            sync(member, "");
            if (result.discovered()) {
                var locationDefinition = AuthoredLocationCatalog.require(
                        record.key().definitionId());
                member.sendSystemMessage(Component.translatable(
                        "message.megacore.location.discovered",
                        Component.translatable(locationDefinition.nameKey())));
            }
        }
        MegaCore.LOGGER.info(
                "Party {} visited authored location key {} (discovered={}, fastTravelUnlocked={})",
                PartyContext.partyId(player), record.key().serialized(),
                result.discovered(), result.unlocked());
    }

    /**
     * Accepts only quests whose objective type is "enter_portal" and that name a location;
     * anything else returns false without touching data.
     */
    public static boolean discoverPortalLocation(
            final ServerPlayer player,
            final QuestDefinition definition
    ) {
        if (!"enter_portal".equals(definition.objectiveType())
                || definition.location() == null) {
            return false;
        }
        return discoverQuestLocation(player, definition);
    }

    /**
     * Reconciles first so unlocks owed for visited or discovered sites are stored before the
     * unlocked flag below is read.
     */
    public static void sync(final ServerPlayer player, final String notice) {
        var partyId = PartyContext.partyId(player);
        var access = FastTravelWorldData.get(player.serverLevel());
        reconcileVisitedUnlocks(player, access, partyId);
        // Keys of locations referenced by this player's ACTIVE quests; other statuses add nothing.
        var questVisible = new HashSet<LocationKey>();
        for (var questId : QuestProgress.questIds(player)) {
            if (QuestProgress.status(player, questId) != QuestStatus.ACTIVE) continue;
            QuestProgress.locationRef(player, questId)
                    .map(LocationRef::key).ifPresent(questVisible::add);
        }
        // Keeps world-scoped points of interest that are committed, or are preparing and already
        // known to this player, because && binds tighter than ||. A record must also be discovered
        // by the party, a quest target, or personally known. Each entry carries the primary
        // anchor's coordinates, a travel flag needing both an unlock and policy permission, and a
        // quest-only flag for targets not yet discovered.
        var locations = AuthoredLocationAuthority.snapshot(player.getServer()).records().stream()
                .filter(record -> AuthoredLocationCatalog.require(record.key().definitionId())
                        .isPointOfInterest())
                .filter(record -> record.lifecycle() == LocationLifecycle.COMMITTED
                        || record.lifecycle() == LocationLifecycle.PREPARING
                        && access.isKnown(player.getUUID(), record.key()))
                .filter(record -> record.scope() == LocationScope.WORLD)
                .filter(record -> access.isDiscovered(partyId, record.key())
                        || questVisible.contains(record.key())
                        || access.isKnown(player.getUUID(), record.key()))
                .map(record -> new FastTravelSyncPayload.Entry(
                        record.key().definitionId().toString(),
                        AuthoredLocationCatalog.require(record.key().definitionId()).nameKey(),
                        record.dimension().toString(), record.requireAnchor(LocationAnchorRole.PRIMARY).getX(),
                        record.requireAnchor(LocationAnchorRole.PRIMARY).getY(),
                        record.requireAnchor(LocationAnchorRole.PRIMARY).getZ(),
                        AuthoredLocationCatalog.require(record.key().definitionId()).kind(),
                        access.isUnlocked(partyId, record.key()) && policy.permits(record),
                        questVisible.contains(record.key())
                                && !access.isDiscovered(partyId, record.key())))
                .toList();
        // Sends the list and notice to this player only.
        PacketDistributor.sendToPlayer(player,
                new FastTravelSyncPayload(locations, notice));
    }

    /**
     * Flags from one visit attempt; changed is true when any of the three is true.
     */
    record VisitResult(boolean discovered, boolean unlocked, boolean personallyVisited) {
        boolean changed() {
            return discovered || unlocked || personallyVisited;
        }
    }

    /**
     * Records that are not world-scoped and committed return all false without touching data.
     * Otherwise visit and discover always run, and each flag is whatever the matching data call
     * returns.
     */
    static VisitResult recordPhysicalVisit(FastTravelWorldData data, UUID partyId,
            UUID playerId, AuthoredLocationRecord record, FastTravelPolicy policy) {
        if (record.scope() != LocationScope.WORLD
                || record.lifecycle() != LocationLifecycle.COMMITTED) {
            return new VisitResult(false, false, false);
        }
        boolean personallyVisited = data.visit(playerId, record.key());
        boolean discovered = data.discover(partyId, record.key());
        // The && short-circuits, so a record the policy forbids is never passed to unlock.
        boolean unlocked = policy.permits(record)
                && data.unlock(partyId, record.key());
        return new VisitResult(discovered, unlocked, personallyVisited);
    }

    /**
     * Wraps the static overload and logs only when at least one unlock was added.
     */
    private static int reconcileVisitedUnlocks(final ServerPlayer player,
            final FastTravelWorldData data, final UUID partyId) {
        int repaired = reconcileVisitedUnlocks(data, partyId, player.getUUID(),
                AuthoredLocationAuthority.snapshot(player.getServer()).records(), policy);
        if (repaired > 0) {
            MegaCore.LOGGER.info(
                    "Reconciled {} visited fast-travel location(s) for party {}",
                    repaired, partyId);
        }
        return repaired;
    }

    /**
     * Considers each record the policy permits, filtered by nothing else. One the party discovered
     * or this player visited is discovered again and unlocked, and each unlock call returning true
     * counts once. Example: one record already unlocked and one visited but locked gives 1, if
     * unlock reports the new entry as true.
     */
    static int reconcileVisitedUnlocks(final FastTravelWorldData data, final UUID partyId,
            final UUID playerId, final Iterable<AuthoredLocationRecord> records,
            final FastTravelPolicy policy) {
        int repaired = 0;
        for (var record : records) {
            if (!policy.permits(record)) continue;
            if (data.isDiscovered(partyId, record.key())
                    || data.hasVisited(playerId, record.key())) {
                data.discover(partyId, record.key());
                if (data.unlock(partyId, record.key())) repaired++;
            }
        }
        return repaired;
    }

    /**
     * Checks run in a fixed order and the first failure sends its notice and returns; nothing is
     * consumed or moved until every check passes.
     */
    public static void travel(
            final ServerPlayer player,
            final ResourceLocation locationId
    ) {
        if (!player.isAlive() || player.isSpectator()) {
            reject(player, "@megacore.translate:notice.megacore.fast_travel.unavailable");
            return;
        }
        // Travel is only offered from the overworld.
        if (!player.level().dimension().equals(Level.OVERWORLD)) {
            reject(player, "@megacore.translate:notice.megacore.fast_travel.leave_dimension");
            return;
        }
        if (player.isPassenger() || player.isFallFlying()) {
            reject(player, "@megacore.translate:notice.megacore.fast_travel.dismount");
            return;
        }
        // Creative mode and the remaining combat ticks are both handed to blocksTravel, which
        // decides.
        if (PlayerCombatState.blocksTravel(player.isCreative(),
                PlayerCombatState.remainingTicks(player))) {
            reject(player, "@megacore.translate:notice.megacore.fast_travel.combat");
            return;
        }
        // A missing record and one the policy forbids are both treated as locked.
        var record = AuthoredLocationAuthority.current(player.getServer(), locationId)
                .filter(policy::permits).orElse(null);
        var access = FastTravelWorldData.get(player.serverLevel());
        // Resyncs on this path so the client's list catches up with the server's unlock state.
        if (record == null || !access.isUnlocked(PartyContext.partyId(player), record.key())) {
            reject(player, "@megacore.translate:notice.megacore.fast_travel.locked");
            sync(player, "");
            return;
        }
        var definition = AuthoredLocationCatalog.require(record.key().definitionId());
        // Pairs the primary anchor with the SAFE_ARRIVAL anchor; a record lacking either fails
        // here through requireAnchor.
        var location = new FastTravelLocation(
                record.key().definitionId(),
                definition.nameKey(),
                record.dimension(),
                record.requireAnchor(LocationAnchorRole.PRIMARY),
                record.requireAnchor(LocationAnchorRole.SAFE_ARRIVAL),
                definition.kind());
        // Only overworld destinations are reached directly; others get the indirect notice.
        if (!location.dimension().equals(OVERWORLD_ID)) {
            reject(player, "@megacore.translate:notice.megacore.fast_travel.indirect");
            return;
        }
        // Checked before the arrival search so a player without a stone never triggers chunk
        // loading or scanning.
        if (!hasTeleportStone(player)) {
            reject(player, "@megacore.translate:notice.megacore.fast_travel.stone");
            return;
        }
        var destination = player.getServer().getLevel(Level.OVERWORLD);
        if (destination == null) {
            reject(player, "@megacore.translate:notice.megacore.fast_travel.overworld");
            return;
        }
        // With no standing spot found, travel is refused and no stone is used.
        BlockPos arrival = findTravelArrival(destination, location).orElse(null);
        if (arrival == null) {
            reject(player, "@megacore.translate:notice.megacore.fast_travel.blocked");
            return;
        }
        // Departure sound plays at the old position with pitch 0.8; the arrival sound below uses
        // 1.1 at the destination.
        destination.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.8F, 0.8F);
        player.stopRiding();
        // Adds 0.5 to centre the player on the block and keeps the current yaw and pitch.
        player.teleportTo(destination, arrival.getX() + 0.5, arrival.getY(),
                arrival.getZ() + 0.5, player.getYRot(), player.getXRot());
        // Clears velocity and fall distance so neither carries over to the arrival point.
        player.setDeltaMovement(0.0, 0.0, 0.0);
        player.fallDistance = 0.0F;
        // The stone is taken only after a successful teleport, and the quest trigger fires after
        // that.
        consumeTeleportStone(player);
        QuestService.onExternalTrigger(player, TELEPORT_STONE_USED_TRIGGER);
        destination.playSound(null, arrival, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.8F, 1.1F);
        player.sendSystemMessage(Component.translatable(
                "message.megacore.fast_travel.completed",
                Component.translatable(location.nameKey())));
    }

    /**
     * Players with instabuild pass without a stone; otherwise every inventory slot is scanned for
     * TELEPORT_STONE_1.
     */
    private static boolean hasTeleportStone(final ServerPlayer player) {
        if (player.getAbilities().instabuild) return true;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(TravelItems.TELEPORT_STONE_1.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes one stone from the first matching slot. Throws if none is found, relying on travel's
     * earlier hasTeleportStone check in the same call.
     */
    private static void consumeTeleportStone(final ServerPlayer player) {
        if (player.getAbilities().instabuild) return;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(TravelItems.TELEPORT_STONE_1.get())) {
                stack.shrink(1);
                player.getInventory().setChanged();
                return;
            }
        }
        throw new IllegalStateException(
                "Validated teleport stone disappeared before travel consumption");
    }

    /**
     * Tries the enclosed search around the anchor first, then the heightmap surface on square
     * rings from radius 1 to 12.
     */
    static Optional<BlockPos> findSafeArrival(
            final ServerLevel level,
            final BlockPos anchor
    ) {
        Optional<BlockPos> authoredElevation = findEnclosedArrival(level, anchor);
        if (authoredElevation.isPresent()) return authoredElevation;
        for (int radius = 1; radius <= SAFE_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only ring cells, so radius r visits 8r columns: 8 at radius 1, 96 at
                    // radius 12, 624 in all.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    int x = anchor.getX() + dx;
                    int z = anchor.getZ() + dz;
                    // MOTION_BLOCKING_NO_LEAVES gives the block above the highest solid non-leaf
                    // block, so tree canopies are ignored.
                    BlockPos surface = new BlockPos(x,
                            level.getHeight(
                                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                    x, z),
                            z);
                    if (isSafeArrival(level, surface)) return Optional.of(surface);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Returns empty for an anchor outside the world border. Tries the anchor itself, then each
     * ring column from 3 above down to 4 below the anchor's height, so higher spots win within a
     * column.
     */
    private static Optional<BlockPos> findEnclosedArrival(final ServerLevel level, final BlockPos anchor) {
        if (!level.getWorldBorder().isWithinBounds(anchor)) return Optional.empty();
        // Loads the anchor's chunk before its block states are read.
        level.getChunkAt(anchor);
        if (isSafeArrival(level, anchor)) return Optional.of(anchor.immutable());
        for (int radius = 1; radius <= SAFE_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    int x = anchor.getX() + dx;
                    int z = anchor.getZ() + dz;
                    for (int dy = 3; dy >= -4; dy--) {
                        BlockPos nearby = new BlockPos(x, anchor.getY() + dy, z);
                        if (isSafeArrival(level, nearby)) return Optional.of(nearby);
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Home locations use only the enclosed search. Other kinds look for a portal near the anchor,
     * radius 8 for rifts and 2 otherwise, then fall back to ground at least 4 blocks away for
     * rifts or the plain search.
     */
    private static Optional<BlockPos> findAuthoredArrival(
            final ServerLevel level,
            final BlockPos anchor,
            final AuthoredLocationKind kind
    ) {
        if (kind == AuthoredLocationKind.HOME) {
            return findEnclosedArrival(level, anchor);
        }
        int portalScanRadius = kind == AuthoredLocationKind.RIFT
                ? PORTAL_SCAN_RADIUS : 2;
        Optional<BlockPos> portalApproach =
                findPortalApproach(level, anchor, portalScanRadius);
        if (portalApproach.isPresent()) return portalApproach;
        return kind == AuthoredLocationKind.RIFT
                ? findSafeArrivalOutsideRadius(level, anchor, 4)
                : findSafeArrival(level, anchor);
    }

    /**
     * Home locations search only around the arrival position. Others first try a portal near the
     * anchor, using radius 8 for rifts and 2 otherwise; non-rift kinds then fall back to the plain
     * search around the arrival position.
     */
    private static Optional<BlockPos> findTravelArrival(
            final ServerLevel level,
            final FastTravelLocation location
    ) {
        if (location.kind() == AuthoredLocationKind.HOME) {
            return findEnclosedArrival(level, location.arrival());
        }
        int portalScanRadius = location.kind() == AuthoredLocationKind.RIFT
                ? PORTAL_SCAN_RADIUS : 2;
        Optional<BlockPos> anchoredApproach =
                findPortalApproach(level, location.anchor(), portalScanRadius);
        if (anchoredApproach.isPresent()) return anchoredApproach;
        // Rifts fall back to the portal near the arrival point, then to ground clear of the anchor.
        if (location.kind() == AuthoredLocationKind.RIFT) {
            return findPortalApproach(level, location.arrival())
                    .or(() -> findSafeArrivalOutsideRadius(level, location.anchor(), 4));
        }
        return findSafeArrival(level, location.arrival());
    }

    /**
     * Uses the full portal scan radius of 8.
     */
    static Optional<BlockPos> findPortalApproach(ServerLevel level, BlockPos approximatePortal) {
        return findPortalApproach(level, approximatePortal, PORTAL_SCAN_RADIUS);
    }

    /**
     * Finds the nearest portal block, then tries both sides of its plane at 4, 5 and 6 blocks out.
     * Lateral offsets go 0, -1, 1, -2, 2 and heights 0, +1, -1 up to +4, then the surface. The
     * first safe candidate wins, so the spot straight out 4 blocks at the portal's height is tried
     * first.
     */
    private static Optional<BlockPos> findPortalApproach(
            final ServerLevel level,
            final BlockPos approximatePortal,
            final int scanRadius
    ) {
        if (!level.getWorldBorder().isWithinBounds(approximatePortal)) return Optional.empty();
        level.getChunkAt(approximatePortal);
        BlockPos portal = nearestPortalBlock(level, approximatePortal, scanRadius).orElse(null);
        if (portal == null) return Optional.empty();
        // The axis picks which two normals are tried.
        Direction.Axis axis = portalAxis(level.getBlockState(portal));
        for (Direction normal : portalApproachDirections(axis)) {
            for (int distance = 4; distance <= 6; distance++) {
                BlockPos center = portal.relative(normal, distance);
                for (int lateral : new int[]{0, -1, 1, -2, 2}) {
                    // Clockwise of the normal runs parallel to the portal plane, so lateral slides
                    // the column along the portal's face.
                    BlockPos column = center.relative(normal.getClockWise(), lateral);
                    for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4}) {
                        BlockPos candidate = column.offset(0, dy, 0);
                        if (isSafeArrival(level, candidate)) return Optional.of(candidate.immutable());
                    }
                    BlockPos surface = new BlockPos(column.getX(),
                            level.getHeight(
                                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                    column.getX(), column.getZ()),
                            column.getZ());
                    if (isSafeArrival(level, surface)) return Optional.of(surface.immutable());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A Z-axis portal spans north to south, so its faces point east and west; any other axis gets
     * south and north.
     */
    static List<Direction> portalApproachDirections(Direction.Axis portalAxis) {
        // Approach from both sides of the portal plane.
        return portalAxis == Direction.Axis.Z
                ? List.of(Direction.EAST, Direction.WEST)
                : List.of(Direction.SOUTH, Direction.NORTH);
    }

    /**
     * Blocks without a HORIZONTAL_AXIS property are treated as X-axis portals.
     */
    private static Direction.Axis portalAxis(BlockState portal) {
        return portal.hasProperty(BlockStateProperties.HORIZONTAL_AXIS)
                ? portal.getValue(BlockStateProperties.HORIZONTAL_AXIS)
                : Direction.Axis.X;
    }

    /**
     * Scans a square of half-width scanRadius from 2 below to 5 above the anchor. Any block
     * implementing Portal counts, and the strict < keeps the first block found among equally close
     * ones.
     */
    private static Optional<BlockPos> nearestPortalBlock(
            final ServerLevel level,
            final BlockPos anchor,
            final int scanRadius
    ) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -scanRadius; dx <= scanRadius; dx++) {
            for (int dz = -scanRadius; dz <= scanRadius; dz++) {
                for (int dy = -PORTAL_SCAN_DOWN; dy <= PORTAL_SCAN_UP; dy++) {
                    BlockPos candidate = anchor.offset(dx, dy, dz);
                    if (!(level.getBlockState(candidate).getBlock() instanceof Portal)) continue;
                    // Squared straight-line distance including height, so a portal level with the
                    // anchor beats one equally far off horizontally but higher.
                    double distance = candidate.distSqr(anchor);
                    if (distance < bestDistance) {
                        best = candidate.immutable();
                        bestDistance = distance;
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Returns empty for an anchor outside the world border. Rings start at minimumDistance rather
     * than 1, and each column tries 3 above down to 4 below the anchor's height, then the surface.
     * With minimum 4 the first cell tried is (-4, -4), whose squared distance is 32.
     */
    private static Optional<BlockPos> findSafeArrivalOutsideRadius(
            final ServerLevel level,
            final BlockPos anchor,
            final int minimumDistance
    ) {
        if (!level.getWorldBorder().isWithinBounds(anchor)) return Optional.empty();
        level.getChunkAt(anchor);
        int minimumDistanceSquared = minimumDistance * minimumDistance;
        for (int radius = minimumDistance; radius <= SAFE_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if ((Math.abs(dx) != radius && Math.abs(dz) != radius)
                            || dx * dx + dz * dz < minimumDistanceSquared) continue;
                    int x = anchor.getX() + dx;
                    int z = anchor.getZ() + dz;
                    for (int dy = 3; dy >= -4; dy--) {
                        BlockPos nearby = new BlockPos(x, anchor.getY() + dy, z);
                        if (isSafeArrival(level, nearby)) return Optional.of(nearby.immutable());
                    }
                    BlockPos surface = new BlockPos(x,
                            level.getHeight(
                                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                    x, z),
                            z);
                    if (isSafeArrival(level, surface)) return Optional.of(surface.immutable());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Feet and head blocks must be inside build height, the feet inside the border, both free of
     * fluid and collision. The block below needs no fluid and a sturdy top face.
     */
    private static boolean isSafeArrival(final ServerLevel level, final BlockPos feet) {
        if (!level.isInWorldBounds(feet) || !level.isInWorldBounds(feet.above())
                || !level.getWorldBorder().isWithinBounds(feet)
                || !level.getFluidState(feet).isEmpty()
                || !level.getFluidState(feet.above()).isEmpty()
                || !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                || !level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) {
            return false;
        }
        var support = feet.below();
        return level.getFluidState(support).isEmpty()
                && level.getBlockState(support).isFaceSturdy(level, support, Direction.UP);
    }

    /**
     * A persisted ref wins; if its key has no record the result is empty, and the quest's location
     * spec is not tried.
     */
    private static Optional<AuthoredLocationRecord> recordForQuest(
            final ServerPlayer player,
            final QuestDefinition definition
    ) {
        var persisted = QuestProgress.locationRef(player, definition.id()).orElse(null);
        if (persisted != null) return AuthoredLocationAuthority.record(player.getServer(), persisted.key());
        // Without a persisted ref, resolve the quest's location spec against current references.
        return AuthoredLocationQuestReferences.spec(definition)
                .flatMap(spec -> AuthoredLocationAuthority.currentRef(player.getServer(), spec))
                .flatMap(ref -> AuthoredLocationAuthority.record(player.getServer(), ref.key()));
    }

    /**
     * Radius 4 defers wholly to PortalArrivalBoundary.accepts. Otherwise squared horizontal
     * distance must reach the squared radius, computed in long. Example: anchor (0, 0, 0),
     * candidate (3, y, 4), radius 5 gives 9 + 16 = 25, accepted.
     */
    static boolean findSafeArrivalOutsideRadiusForContract(
            net.minecraft.core.BlockPos anchor,
            net.minecraft.core.BlockPos candidate,
            int exclusionRadius
    ) {
        if (exclusionRadius == 4) {
            return PortalArrivalBoundary.accepts(anchor, candidate);
        }
        long dx = candidate.getX() - anchor.getX();
        long dz = candidate.getZ() - anchor.getZ();
        return dx * dx + dz * dz
                >= (long) exclusionRadius * exclusionRadius;
    }

    /**
     * The reason string is passed through QuestMarkerText.resolve before it is sent as a system
     * message.
     */
    private static void reject(
            final ServerPlayer player,
            final String reason
    ) {
        player.sendSystemMessage(QuestMarkerText.resolve(reason));
    }
}
