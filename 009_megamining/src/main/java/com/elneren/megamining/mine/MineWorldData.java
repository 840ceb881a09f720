/*
 * Persists one mine record for the whole server: its id, dimension, lifecycle state, layout
 * version, failure text and a map of resource nodes keyed by packed block position. The mutators
 * move the state through UNBOUND, PREPARING, ACTIVE and FAILED. begin, migrateToPhysicalMine,
 * upgradePhysicalMine, relocatePhysicalMine and reprojectResources rebuild the node map from a
 * deposit list through projectDeposits, and all but begin carry forward the consumed flag of
 * earlier nodes. Each method that changes a field calls setDirty so the storage writes it. save
 * and load round-trip the fields through NBT, and the legacy anchor positions are written only
 * alongside a positive authority revision.
 */
package com.elneren.megamining.mine;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * get always resolves the overworld's storage under FILE_ID, so every caller shares a single
 * cached instance.
 */
public final class MineWorldData extends SavedData {
    /**
     * Name of the saved-data entry; under a different name, existing worlds would load a fresh
     * UNBOUND record from the default constructor.
     */
    public static final String FILE_ID = "megamining_world_mines";

    /**
     * NBT keys. RELOCATION_SOURCE_LAYOUT_VERSION stores replacementSourceLayoutVersion, and
     * changing any key strands the values already written under the old name.
     */
    private static final String MINE_ID = "mine_id";
    private static final String STATE = "state";
    private static final String DIMENSION = "dimension";
    private static final String INTERIOR_ANCHOR = "anchor";
    private static final String SURFACE_ANCHOR = "surface_anchor";
    private static final String RELOCATION_SOURCE_INTERIOR = "relocation_source_interior";
    private static final String RELOCATION_SOURCE_SURFACE = "relocation_source_surface";
    private static final String LEGACY_ANCHOR_AUTHORITY_REVISION = "legacy_anchor_authority_revision";
    private static final String RELOCATION_SOURCE_LAYOUT_VERSION = "relocation_source_layout_version";
    private static final String LAYOUT_VERSION = "layout_version";
    private static final String FAILURE_REASON = "failure_reason";
    private static final String NODES = "nodes";
    private static final String NODE_ID = "id";
    private static final String NODE_POS = "pos";
    private static final String NODE_KIND = "kind";
    private static final String NODE_CONSUMED = "consumed";

    private String mineId;
    private State state;
    private String dimension;
    @Nullable private BlockPos legacyInteriorAnchor;
    @Nullable private BlockPos legacySurfaceAnchor;
    @Nullable private BlockPos legacyRelocationSourceInterior;
    @Nullable private BlockPos legacyRelocationSourceSurface;
    /**
     * Zero means no journal is recorded. save writes the legacy anchors only when this is positive
     * and both the interior and surface anchors are set.
     */
    private long legacyAnchorAuthorityRevision;
    /**
     * Set to true only by load when the revision key was present; retainLegacyAnchorJournal and
     * clearLegacyAnchorState put it back to false.
     */
    private boolean legacyAnchorJournalFromPriorSave;
    /**
     * Layout version of the projection being replaced during an upgrade or relocation. begin,
     * migrateToPhysicalMine, markActive and clearEmptyPlanningFailure reset it to zero.
     */
    private int replacementSourceLayoutVersion;
    private int layoutVersion;
    private String failureReason;
    /**
     * Keyed by BlockPos.asLong. Both constructors pass a LinkedHashMap, so snapshots and the saved
     * list follow deposit order, and a later deposit at the same position replaces an earlier one.
     */
    private final Map<Long, NodeRecord> nodes;

    /**
     * Default record used by computeIfAbsent when nothing is stored yet: UNBOUND, empty strings,
     * no anchors, layout version zero.
     */
    private MineWorldData() { this("", State.UNBOUND, "", null, null, null, null, 0, "", new LinkedHashMap<>()); }

    private MineWorldData(String mineId, State state, String dimension, @Nullable BlockPos interiorAnchor,
                          @Nullable BlockPos surfaceAnchor, @Nullable BlockPos relocationSourceInterior,
                          @Nullable BlockPos relocationSourceSurface, int layoutVersion, String failureReason,
                          Map<Long, NodeRecord> nodes) {
        this.mineId = mineId; this.state = state; this.dimension = dimension;
        // immutable() stores a fixed copy of a mutable position, so later edits to the caller's
        // object cannot move a stored anchor.
        this.legacyInteriorAnchor = interiorAnchor == null ? null : interiorAnchor.immutable();
        this.legacySurfaceAnchor = surfaceAnchor == null ? null : surfaceAnchor.immutable();
        this.legacyRelocationSourceInterior = relocationSourceInterior == null ? null : relocationSourceInterior.immutable();
        this.legacyRelocationSourceSurface = relocationSourceSurface == null ? null : relocationSourceSurface.immutable();
        // A negative saved version is clamped to zero; for example, -4 loads as 0.
        this.layoutVersion = Math.max(0, layoutVersion);
        this.failureReason = failureReason; this.nodes = nodes;
    }

    /**
     * The level argument only reaches the server; the data always lives in the overworld, so every
     * dimension sees the same record.
     */
    public static MineWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new Factory<>(MineWorldData::new, MineWorldData::load), FILE_ID);
    }

    /**
     * Binds only an UNBOUND record and returns false otherwise. The empty consumed set means every
     * projected node starts unconsumed.
     */
    public boolean begin(String newMineId, String newDimension, int newLayoutVersion, List<OldIronMineLayout.Deposit> deposits) {
        if (state != State.UNBOUND) return false;
        mineId = newMineId; state = State.PREPARING; dimension = newDimension;
        replacementSourceLayoutVersion = 0;
        layoutVersion = newLayoutVersion;
        failureReason = "";
        projectDeposits(deposits, Set.of());
        setDirty();
        return true;
    }

    /**
     * Refuses an unbound record, another mine id, or a version that is not strictly newer. For
     * example, stored 2 and new 3 proceeds, while 3 and 3 returns false. Any bound state is
     * accepted, including FAILED. Consumed ids are gathered before projectDeposits clears the map,
     * and a new deposit is marked consumed only if its id was consumed before.
     */
    public boolean migrateToPhysicalMine(String newDimension, int newLayoutVersion,
                                         List<OldIronMineLayout.Deposit> deposits) {
        if (!"megamining:old_iron_mine".equals(mineId) || layoutVersion >= newLayoutVersion || state == State.UNBOUND) return false;
        Set<String> consumedIds = consumedIds();
        state = State.PREPARING; dimension = newDimension;
        replacementSourceLayoutVersion = 0;
        layoutVersion = newLayoutVersion;
        failureReason = "";
        projectDeposits(deposits, consumedIds);
        setDirty();
        return true;
    }

    /**
     * Unlike migrateToPhysicalMine, this requires ACTIVE and keeps the dimension. It stores the
     * current version as replacementSourceLayoutVersion, which keeps the replaced projection
     * identifiable until markActive zeroes it.
     */
    public boolean upgradePhysicalMine(int newLayoutVersion, List<OldIronMineLayout.Deposit> deposits) {
        if (state != State.ACTIVE || !"megamining:old_iron_mine".equals(mineId) || layoutVersion >= newLayoutVersion) return false;
        Set<String> consumedIds = consumedIds();
        replacementSourceLayoutVersion = layoutVersion;
        state = State.PREPARING; layoutVersion = newLayoutVersion; failureReason = "";
        projectDeposits(deposits, consumedIds);
        setDirty();
        return true;
    }

    /**
     * Works like upgradePhysicalMine but skips the version comparison, so newLayoutVersion may
     * equal or be lower than the current one.
     */
    public boolean relocatePhysicalMine(int newLayoutVersion, List<OldIronMineLayout.Deposit> deposits) {
        if (state != State.ACTIVE || !"megamining:old_iron_mine".equals(mineId)) return false;
        Set<String> consumedIds = consumedIds();
        replacementSourceLayoutVersion = layoutVersion;
        state = State.PREPARING; layoutVersion = newLayoutVersion; failureReason = "";
        projectDeposits(deposits, consumedIds);
        setDirty();
        return true;
    }

    /**
     * Only FAILED can return to PREPARING; the nodes, version and dimension are left as they were.
     */
    public boolean retryPreparing() {
        if (state != State.FAILED) return false;
        state = State.PREPARING; failureReason = ""; setDirty(); return true;
    }

    /**
     * Clears a failure that left no nodes, for example a projection of zero deposits. mineId and
     * dimension are kept, and begin accepts the record again because it is UNBOUND.
     */
    public boolean clearEmptyPlanningFailure() {
        if (!isEmptyPlanningFailure()) return false;
        state = State.UNBOUND; failureReason = "";
        replacementSourceLayoutVersion = 0;
        setDirty(); return true;
    }

    public boolean isEmptyPlanningFailure() {
        return state == State.FAILED && nodes.isEmpty();
    }

    /**
     * Sets ACTIVE from any state without a check, and ends any replacement by zeroing the source
     * version.
     */
    public void markActive() {
        state = State.ACTIVE; failureReason = ""; replacementSourceLayoutVersion = 0; setDirty();
    }

    /**
     * A null reason is stored as a fixed text, so failureReason stays non-null. The nodes are left
     * untouched.
     */
    public void markFailed(String reason) {
        state = State.FAILED; failureReason = reason == null ? "unknown construction failure" : reason; setDirty();
    }

    /**
     * Checks run in this order: not ACTIVE, wrong dimension, no node at the position or a node of
     * another kind, then already consumed. Only a pass through all checks changes anything, and it
     * replaces the immutable record. Example: an ACTIVE mine with a matching unconsumed node
     * returns CONSUMED once and ALREADY_CONSUMED after that.
     */
    public Consumption consume(String currentDimension, BlockPos position, ResourceKind kind) {
        if (state != State.ACTIVE) return new Consumption(ConsumeResult.NOT_ACTIVE);
        if (!dimension.equals(currentDimension)) return new Consumption(ConsumeResult.UNREGISTERED);
        NodeRecord node = nodes.get(position.asLong());
        if (node == null || node.kind() != kind) return new Consumption(ConsumeResult.UNREGISTERED);
        if (node.consumed()) return new Consumption(ConsumeResult.ALREADY_CONSUMED);
        nodes.put(position.asLong(), new NodeRecord(node.id(), node.kind(), true));
        setDirty();
        return new Consumption(ConsumeResult.CONSUMED);
    }

    /**
     * Marks every node unconsumed, keeping each id, kind and position. The state is not checked.
     */
    public void renewReserve() {
        nodes.replaceAll((position, node) -> new NodeRecord(node.id(), node.kind(), false));
        setDirty();
    }

    /**
     * Ignores state and dimension, unlike consume and registeredKind. A position with no node
     * reads as not consumed.
     */
    public boolean isConsumed(BlockPos position) {
        NodeRecord node = nodes.get(position.asLong());
        return node != null && node.consumed();
    }

    @Nullable
    public ResourceKind registeredKind(String currentDimension, BlockPos position) {
        // Returns null when the mine is not ACTIVE, when the dimension differs, or when no node
        // sits at the position.
        if (state != State.ACTIVE || !dimension.equals(currentDimension)) return null;
        NodeRecord node = nodes.get(position.asLong());
        return node == null ? null : node.kind();
    }

    /** Snapshot of the current node projection. */
    public List<NodeSnapshot> nodeSnapshots() {
        // Follows the node map's order. toList gives an unmodifiable list that later changes to
        // the map do not affect.
        return nodes.entrySet().stream()
            .map(entry -> new NodeSnapshot(entry.getValue().id(), BlockPos.of(entry.getKey()),
                entry.getValue().kind(), entry.getValue().consumed()))
            .toList();
    }

    /** Reprojects against a newer layout while retaining already charged reserve identities. */
    public boolean reprojectResources(int newLayoutVersion, List<OldIronMineLayout.Deposit> deposits) {
        // Unlike upgradePhysicalMine, the state stays ACTIVE, the mine id is not checked and
        // replacementSourceLayoutVersion is untouched. The consumed ids come from
        // MineResourceMigrationService, which is given the old snapshots and the new deposits.
        if (state != State.ACTIVE || layoutVersion >= newLayoutVersion) return false;
        // Consumed identities are selected from the source projection before projectDeposits clears it.
        Set<String> consumedIds = MineResourceMigrationService.consumedTargetIds(nodeSnapshots(), deposits);
        projectDeposits(deposits, consumedIds);
        layoutVersion = newLayoutVersion;
        setDirty();
        return true;
    }

    public State state() { return state; }
    public String mineId() { return mineId; }
    public String dimension() { return dimension; }
    public int layoutVersion() { return layoutVersion; }
    /** Layout version of the projection being replaced; zero when none. */
    public int replacementSourceLayoutVersion() { return replacementSourceLayoutVersion; }
    /** Legacy anchors, or null when none are present. */
    @Nullable LegacyAnchorState legacyAnchorState() {
        // Non-null as soon as any one of the four anchors is set. The record lists surface before
        // interior.
        return legacyInteriorAnchor == null && legacySurfaceAnchor == null
            && legacyRelocationSourceInterior == null && legacyRelocationSourceSurface == null
            ? null
            : new LegacyAnchorState(legacySurfaceAnchor, legacyInteriorAnchor,
                legacyRelocationSourceSurface, legacyRelocationSourceInterior);
    }
    /**
     * Zeroing the revision also stops save from writing the anchor keys.
     */
    void clearLegacyAnchorState() {
        legacyInteriorAnchor = null; legacySurfaceAnchor = null;
        legacyRelocationSourceInterior = null; legacyRelocationSourceSurface = null;
        legacyAnchorAuthorityRevision = 0L; legacyAnchorJournalFromPriorSave = false; setDirty();
    }

    /** Records the authority revision; requires legacy anchors and a positive revision. */
    void retainLegacyAnchorJournal(long authorityRevision) {
        // Validates before writing, so a rejected call changes nothing. Even when accepted, save
        // still omits the anchors unless both the interior and surface anchors are set.
        if (authorityRevision <= 0L || legacyAnchorState() == null) {
            throw new IllegalArgumentException("Legacy anchor journal requires anchors and a positive authority revision");
        }
        legacyAnchorAuthorityRevision = authorityRevision;
        // A revision set here did not come from a load, so the flag stays false until the next
        // load.
        legacyAnchorJournalFromPriorSave = false;
        setDirty();
    }
    /** True when the authority revision was loaded from a prior save. */
    boolean legacyAnchorJournalFromPriorSave() { return legacyAnchorJournalFromPriorSave; }
    long legacyAnchorAuthorityRevision() { return legacyAnchorAuthorityRevision; }
    public String failureReason() { return failureReason; }
    /**
     * Counts every node of the given kind regardless of state. For example, 10 matching nodes with
     * 3 consumed gives total 10, consumed 3, remaining 7.
     */
    public ReserveStats stats(ResourceKind kind) {
        int total = 0; int consumed = 0;
        for (NodeRecord node : nodes.values()) if (node.kind() == kind) { total++; if (node.consumed()) consumed++; }
        return new ReserveStats(total, consumed, total - consumed);
    }

    /**
     * Clears the old projection first, so callers must collect its consumed ids beforehand. A
     * deposit is marked consumed when its id is in consumedIds.
     */
    private void projectDeposits(List<OldIronMineLayout.Deposit> deposits, Set<String> consumedIds) {
        nodes.clear();
        for (OldIronMineLayout.Deposit deposit : deposits) {
            nodes.put(deposit.position().asLong(),
                new NodeRecord(deposit.id(), deposit.kind(), consumedIds.contains(deposit.id())));
        }
    }

    /**
     * Ids of consumed nodes in map order; repeated ids appear once in the set.
     */
    private Set<String> consumedIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (NodeRecord node : nodes.values()) if (node.consumed()) ids.add(node.id());
        return ids;
    }

    /**
     * State and node kinds are stored by enum name. load turns an unknown state name into FAILED
     * and drops any node whose kind name it does not know.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString(MINE_ID, mineId); tag.putString(STATE, state.name()); tag.putString(DIMENSION, dimension);
        // The interior and surface anchors must both be present; the two relocation sources are
        // optional inside this block.
        if (legacyAnchorAuthorityRevision > 0L
                && legacyInteriorAnchor != null && legacySurfaceAnchor != null) {
            tag.putLong(INTERIOR_ANCHOR, legacyInteriorAnchor.asLong());
            tag.putLong(SURFACE_ANCHOR, legacySurfaceAnchor.asLong());
            if (legacyRelocationSourceInterior != null) {
                tag.putLong(RELOCATION_SOURCE_INTERIOR, legacyRelocationSourceInterior.asLong());
            }
            if (legacyRelocationSourceSurface != null) {
                tag.putLong(RELOCATION_SOURCE_SURFACE, legacyRelocationSourceSurface.asLong());
            }
            tag.putLong(LEGACY_ANCHOR_AUTHORITY_REVISION, legacyAnchorAuthorityRevision);
        } // legacy anchors are written only alongside a positive authority revision
        // Written every time; load reads zero for an older save that lacks the key.
        tag.putInt(RELOCATION_SOURCE_LAYOUT_VERSION, replacementSourceLayoutVersion);
        tag.putInt(LAYOUT_VERSION, layoutVersion); tag.putString(FAILURE_REASON, failureReason);
        ListTag savedNodes = new ListTag();
        for (Map.Entry<Long, NodeRecord> entry : nodes.entrySet()) {
            CompoundTag savedNode = new CompoundTag();
            // The position is stored as the packed long map key, not as separate coordinates.
            savedNode.putString(NODE_ID, entry.getValue().id()); savedNode.putLong(NODE_POS, entry.getKey());
            savedNode.putString(NODE_KIND, entry.getValue().kind().name());
            savedNode.putBoolean(NODE_CONSUMED, entry.getValue().consumed()); savedNodes.add(savedNode);
        }
        tag.put(NODES, savedNodes); return tag;
    }

    private static MineWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        State loadedState;
        // A missing or unknown name loads as FAILED, not UNBOUND, so begin will not rebind it.
        // retryPreparing or clearEmptyPlanningFailure can move it on from there.
        try { loadedState = State.valueOf(tag.getString(STATE)); } catch (IllegalArgumentException invalid) { loadedState = State.FAILED; }
        Map<Long, NodeRecord> loadedNodes = new LinkedHashMap<>();
        // getList with TAG_COMPOUND returns an empty list when the key is absent or holds another
        // element type, so such a save loads with no nodes.
        ListTag savedNodes = tag.getList(NODES, Tag.TAG_COMPOUND);
        for (int index = 0; index < savedNodes.size(); index++) {
            CompoundTag savedNode = savedNodes.getCompound(index);
            try {
                // A node with an unrecognised kind is skipped and the rest still load. A missing
                // id or consumed key reads as an empty string or false.
                ResourceKind kind = ResourceKind.valueOf(savedNode.getString(NODE_KIND));
                loadedNodes.put(savedNode.getLong(NODE_POS),
                    new NodeRecord(savedNode.getString(NODE_ID), kind, savedNode.getBoolean(NODE_CONSUMED)));
            } catch (IllegalArgumentException ignored) { }
        }
        // Each anchor is restored only if its key exists, and save writes those keys only with a
        // positive revision.
        MineWorldData data = new MineWorldData(tag.getString(MINE_ID), loadedState, tag.getString(DIMENSION),
            tag.contains(INTERIOR_ANCHOR) ? BlockPos.of(tag.getLong(INTERIOR_ANCHOR)) : null,
            tag.contains(SURFACE_ANCHOR) ? BlockPos.of(tag.getLong(SURFACE_ANCHOR)) : null,
            tag.contains(RELOCATION_SOURCE_INTERIOR) ? BlockPos.of(tag.getLong(RELOCATION_SOURCE_INTERIOR)) : null,
            tag.contains(RELOCATION_SOURCE_SURFACE) ? BlockPos.of(tag.getLong(RELOCATION_SOURCE_SURFACE)) : null,
            tag.getInt(LAYOUT_VERSION), tag.getString(FAILURE_REASON), loadedNodes);
        // The revision reads zero when absent. The prior-save flag records whether the key exists,
        // not its value.
        data.legacyAnchorAuthorityRevision = tag.getLong(LEGACY_ANCHOR_AUTHORITY_REVISION);
        data.legacyAnchorJournalFromPriorSave = tag.contains(LEGACY_ANCHOR_AUTHORITY_REVISION);
        data.replacementSourceLayoutVersion = tag.getInt(RELOCATION_SOURCE_LAYOUT_VERSION);
        return data;
    }

    /**
     * The position is held in the map key, so the record holds only the id, kind and flag.
     */
    private record NodeRecord(String id, ResourceKind kind, boolean consumed) { }
    public record NodeSnapshot(String id, BlockPos position, ResourceKind kind, boolean consumed) { }
    public record Consumption(ConsumeResult result) { }
    /**
     * Components are ordered surface then interior, the reverse of the field order;
     * legacyAnchorState maps them accordingly.
     */
    record LegacyAnchorState(@Nullable BlockPos surface, @Nullable BlockPos interior,
        @Nullable BlockPos replacementSourceSurface, @Nullable BlockPos replacementSourceInterior) { }
    public record ReserveStats(int totalNodes, int consumedNodes, int remainingNodes) { }
    public enum State { UNBOUND, PREPARING, ACTIVE, FAILED }
    public enum ConsumeResult { CONSUMED, ALREADY_CONSUMED, UNREGISTERED, NOT_ACTIVE }
}
