/*
 * Persists a durable ledger for each authored mine except the legacy Old Iron mine, stored once in
 * the overworld's data storage. Each Entry moves UNPLANNED to PREPARING through begin, then ACTIVE
 * through markActive. markFailed and retry move it between FAILED and PREPARING, and
 * requestNextInstance archives an ACTIVE instance and returns it to UNPLANNED. Deposit nodes are
 * keyed by packed BlockPos longs and carry an id, a kind and a consumed flag. consume and
 * registeredKind search both current nodes and archived ledgers. Every mutation calls setDirty so
 * the change is written by save, which load reads back.
 */
package com.elneren.megamining.mine;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Durable per-definition state for every authored mine other than the Old Iron migration. */
public final class MineCatalogData extends SavedData {
    /**
     * Saved-data name under the overworld's data storage; renaming it would leave existing saves
     * unread.
     */
    public static final String FILE_ID = "megamining_authored_mine_catalog";
    /**
     * Written by save but not checked by load in this class.
     */
    private static final int DATA_VERSION = 2;
    private static final String ENTRIES = "entries";
    private static final String MINE = "mine";
    private static final String STATE = "state";
    private static final String DIMENSION = "dimension";
    private static final String SURFACE = "surface";
    private static final String INTERIOR = "interior";
    private static final String LAYOUT = "layout";
    private static final String FAILURE = "failure";
    private static final String REVEALED = "revealed";
    private static final String NODES = "nodes";
    private static final String NODE_ID = "id";
    private static final String NODE_POS = "pos";
    private static final String NODE_KIND = "kind";
    private static final String NODE_CONSUMED = "consumed";
    private static final String INSTANCE = "instance";
    private static final String ARCHIVES = "archives";

    public enum State { UNPLANNED, PREPARING, ACTIVE, FAILED }

    /**
     * EnumMap iterates in definition order, so save writes entries in that order; entries are
     * created lazily by entry().
     */
    private final Map<AuthoredMineDefinition, Entry> entries =
            new EnumMap<>(AuthoredMineDefinition.class);

    /**
     * Any level resolves to the overworld, so all dimensions share one catalog instance. The
     * factory either creates an empty catalog or loads the saved one.
     */
    public static MineCatalogData get(ServerLevel anyLevel) {
        return anyLevel.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(MineCatalogData::new, MineCatalogData::load), FILE_ID);
    }

    /**
     * Rejects the legacy Old Iron mine. An entry created on first access is UNPLANNED with no
     * nodes and is not marked dirty by this lookup alone.
     */
    public Entry entry(AuthoredMineDefinition mine) {
        if (mine.legacyOldIron()) {
            throw new IllegalArgumentException(
                    "Old Iron Mine remains in its migration-compatible ledger");
        }
        return entries.computeIfAbsent(mine, ignored -> new Entry());
    }

    /**
     * Only an UNPLANNED entry can begin; any other state returns false without changes. The
     * instance number counts up, so a first begin gives 1. Deposits sharing a position overwrite
     * each other, and the last one wins.
     */
    public boolean begin(AuthoredMineDefinition mine, BlockPos surface, BlockPos interior,
                         int layoutVersion, List<OldIronMineLayout.Deposit> deposits) {
        Entry entry = entry(mine);
        if (entry.state != State.UNPLANNED) {
            return false;
        }
        entry.state = State.PREPARING;
        // Stored as the dimension id string, which consume and registeredKind compare against
        // their dimension argument.
        entry.dimension = mine.interiorDimension().toString();
        entry.surface = surface.immutable();
        entry.interior = interior.immutable();
        entry.layoutVersion = layoutVersion;
        entry.instanceNumber++;
        entry.failure = "";
        entry.nodes.clear();
        for (OldIronMineLayout.Deposit deposit : deposits) {
            entry.nodes.put(deposit.position().asLong(), new Node(
                    deposit.id(), deposit.kind(), false));
        }
        setDirty();
        return true;
    }

    /** Archives the active instance and resets the entry so another drive can be planned. */
    public boolean requestNextInstance(AuthoredMineDefinition mine) {
        // Needs an ACTIVE entry with both positions set. instanceNumber is not reset, so after
        // archiving instance 2 the next begin assigns 3.
        Entry entry = entry(mine);
        if (entry.state != State.ACTIVE || entry.surface == null || entry.interior == null) {
            return false;
        }
        // Keep the retired instance's harvest ledger so its consumed nodes stay rejected.
        entry.archives.add(new Archive(
                entry.dimension, entry.surface, new LinkedHashMap<>(entry.nodes)));
        // The archive holds its own LinkedHashMap copy, so clearing entry.nodes below leaves the
        // archived ledger intact.
        entry.state = State.UNPLANNED;
        entry.dimension = "";
        entry.surface = null;
        entry.interior = null;
        entry.layoutVersion = 0;
        entry.failure = "";
        entry.revealed = false;
        entry.nodes.clear();
        setDirty();
        return true;
    }

    /**
     * No state precondition: any entry, even UNPLANNED, becomes ACTIVE here.
     */
    public void markActive(AuthoredMineDefinition mine) {
        Entry entry = entry(mine);
        entry.state = State.ACTIVE;
        entry.failure = "";
        setDirty();
    }

    public void markFailed(AuthoredMineDefinition mine, String reason) {
        Entry entry = entry(mine);
        entry.state = State.FAILED;
        entry.failure = reason == null ? "unknown construction failure" : reason;
        setDirty();
    }

    /** Reopens a failed attempt whose placed sites and exact physical plan are still known. */
    public boolean retry(AuthoredMineDefinition mine) {
        // Only a FAILED entry with both positions and a layout version that CatalogMineLayout
        // accepts as an exact physical plan can go back to PREPARING.
        Entry entry = entry(mine);
        if (entry.state != State.FAILED
                || entry.surface == null
                || entry.interior == null
                || !CatalogMineLayout.hasExactPhysicalPlan(entry.layoutVersion)) {
            return false;
        }
        entry.state = State.PREPARING;
        entry.failure = "";
        setDirty();
        return true;
    }

    public boolean reveal(AuthoredMineDefinition mine) {
        // One-shot per instance: the first call returns true and later calls return false until
        // requestNextInstance clears the flag.
        Entry entry = entry(mine);
        if (entry.revealed) {
            return false;
        }
        entry.revealed = true;
        setDirty();
        return true;
    }

    /**
     * Mines are searched in AuthoredMineDefinition.ordered() order. For each mine, its active
     * nodes are checked when the dimension matches, then its archives, and the first match wins. A
     * wrong kind at a position counts as no match and the search continues. Calling entry() here
     * also creates empty entries for every non-legacy mine.
     */
    public MineWorldData.Consumption consume(String dimension, BlockPos position, ResourceKind kind) {
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (mine.legacyOldIron()) {
                continue;
            }
            Entry entry = entry(mine);
            if (entry.state == State.ACTIVE && entry.dimension.equals(dimension)) {
                MineWorldData.Consumption active = consume(entry.nodes, position, kind);
                if (active != null) {
                    return active;
                }
            }
            for (Archive archive : entry.archives) {
                if (!archive.dimension.equals(dimension)) {
                    continue;
                }
                MineWorldData.Consumption archived = consume(archive.nodes, position, kind);
                if (archived != null) {
                    return archived;
                }
            }
        }
        return new MineWorldData.Consumption(MineWorldData.ConsumeResult.UNREGISTERED);
    }

    @Nullable
    private MineWorldData.Consumption consume(Map<Long, Node> nodes, BlockPos position,
                                              ResourceKind kind) {
        // Returning null means not registered in this map with this kind, which lets the caller
        // keep searching.
        Node node = nodes.get(position.asLong());
        if (node == null || node.kind != kind) {
            return null;
        }
        if (node.consumed) {
            return new MineWorldData.Consumption(MineWorldData.ConsumeResult.ALREADY_CONSUMED);
        }
        // Node is an immutable record, so a consumed copy replaces it. Putting under the existing
        // key keeps the LinkedHashMap order.
        nodes.put(position.asLong(), new Node(node.id, node.kind, true));
        setDirty();
        return new MineWorldData.Consumption(MineWorldData.ConsumeResult.CONSUMED);
    }

    /**
     * Resets every node of the current instance to unconsumed; archived ledgers are left as they
     * are.
     */
    public void renewReserve(AuthoredMineDefinition mine) {
        entry(mine).nodes.replaceAll((ignored, node) -> new Node(node.id, node.kind, false));
        setDirty();
    }

    /**
     * Looks only at the current instance of this mine, not its archives or other mines.
     */
    public boolean isConsumed(AuthoredMineDefinition mine, BlockPos position) {
        Node node = entry(mine).nodes.get(position.asLong());
        return node != null && node.consumed;
    }

    @Nullable
    public ResourceKind registeredKind(String dimension, BlockPos position) {
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (mine.legacyOldIron()) {
                continue;
            }
            Entry entry = entry(mine);
            if (entry.state == State.ACTIVE && entry.dimension.equals(dimension)) {
                Node node = entry.nodes.get(position.asLong());
                if (node != null) {
                    return node.kind;
                }
            }
            for (Archive archive : entry.archives) {
                if (!archive.dimension.equals(dimension)) {
                    continue;
                }
                Node node = archive.nodes.get(position.asLong());
                if (node != null) {
                    return node.kind;
                }
            }
        }
        return null;
    }

    public List<MineWorldData.NodeSnapshot> nodeSnapshots(AuthoredMineDefinition mine) {
        // Current-instance nodes in insertion order, with positions unpacked from their long keys.
        return entry(mine).nodes.entrySet().stream()
                .map(node -> new MineWorldData.NodeSnapshot(
                        node.getValue().id, BlockPos.of(node.getKey()),
                        node.getValue().kind, node.getValue().consumed))
                .toList();
    }

    /** Re-registers an active entry's deposits under a newer layout version, keeping consumed ids. */
    public boolean reprojectResources(AuthoredMineDefinition mine, int newLayoutVersion,
                                      List<OldIronMineLayout.Deposit> deposits) {
        Entry entry = entry(mine);
        // The entry must be ACTIVE and the new version strictly higher: 3 to 4 proceeds, while 3
        // to 3 returns false.
        if (entry.state != State.ACTIVE || entry.layoutVersion >= newLayoutVersion) {
            return false;
        }
        // This runs before clearing because nodeSnapshots reads entry.nodes. The ids consumed in
        // the old layout carry over to new deposits with the same ids.
        Set<String> consumedIds = MineResourceMigrationService
                .consumedTargetIds(nodeSnapshots(mine), deposits);
        entry.nodes.clear();
        for (OldIronMineLayout.Deposit deposit : deposits) {
            entry.nodes.put(deposit.position().asLong(), new Node(
                    deposit.id(), deposit.kind(), consumedIds.contains(deposit.id())));
        }
        entry.layoutVersion = newLayoutVersion;
        setDirty();
        return true;
    }

    public MineWorldData.ReserveStats stats(AuthoredMineDefinition mine, ResourceKind kind) {
        // Counts only nodes of the given kind in the current instance. For example, 12 nodes with
        // 5 consumed give stats (12, 5, 7).
        int total = 0;
        int consumed = 0;
        for (Node node : entry(mine).nodes.values()) {
            if (node.kind == kind) {
                total++;
                if (node.consumed) {
                    consumed++;
                }
            }
        }
        return new MineWorldData.ReserveStats(total, consumed, total - consumed);
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        root.putInt("data_version", DATA_VERSION);
        ListTag savedEntries = new ListTag();
        for (Map.Entry<AuthoredMineDefinition, Entry> mapEntry : entries.entrySet()) {
            Entry entry = mapEntry.getValue();
            CompoundTag tag = new CompoundTag();
            tag.putString(MINE, mapEntry.getKey().id().toString());
            tag.putString(STATE, entry.state.name());
            tag.putString(DIMENSION, entry.dimension);
            // Null positions are left out, and load turns a missing key back into null.
            if (entry.surface != null) {
                tag.putLong(SURFACE, entry.surface.asLong());
            }
            if (entry.interior != null) {
                tag.putLong(INTERIOR, entry.interior.asLong());
            }
            tag.putInt(LAYOUT, entry.layoutVersion);
            tag.putString(FAILURE, entry.failure);
            tag.putBoolean(REVEALED, entry.revealed);
            tag.putInt(INSTANCE, entry.instanceNumber);
            ListTag nodes = new ListTag();
            writeNodes(nodes, entry.nodes);
            tag.put(NODES, nodes);
            ListTag archives = new ListTag();
            for (Archive archive : entry.archives) {
                CompoundTag archiveTag = new CompoundTag();
                archiveTag.putString(DIMENSION, archive.dimension);
                archiveTag.putLong(SURFACE, archive.surface.asLong());
                ListTag archiveNodes = new ListTag();
                writeNodes(archiveNodes, archive.nodes);
                archiveTag.put(NODES, archiveNodes);
                archives.add(archiveTag);
            }
            tag.put(ARCHIVES, archives);
            savedEntries.add(tag);
        }
        root.put(ENTRIES, savedEntries);
        return root;
    }

    private static MineCatalogData load(CompoundTag root, HolderLookup.Provider registries) {
        MineCatalogData data = new MineCatalogData();
        ListTag list = root.getList(ENTRIES, Tag.TAG_COMPOUND);
        // Entries whose mine id fails to parse, is unknown or names the legacy Old Iron mine are
        // dropped.
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.getCompound(index);
            AuthoredMineDefinition mine;
            try {
                mine = AuthoredMineDefinition.byId(
                        ResourceLocation.parse(tag.getString(MINE))).orElse(null);
            } catch (RuntimeException ignored) {
                mine = null;
            }
            if (mine == null || mine.legacyOldIron()) {
                continue;
            }
            Entry entry = new Entry();
            try {
                // An unknown saved state loads as FAILED with its own reason instead of rejecting
                // the entry.
                entry.state = State.valueOf(tag.getString(STATE));
            } catch (
                IllegalArgumentException ignored) {
                entry.state = State.FAILED;
                entry.failure = "unknown saved catalog state";
            }
            entry.dimension = tag.getString(DIMENSION);
            entry.surface = tag.contains(SURFACE) ? BlockPos.of(tag.getLong(SURFACE)) : null;
            entry.interior = tag.contains(INTERIOR) ? BlockPos.of(tag.getLong(INTERIOR)) : null;
            entry.layoutVersion = tag.getInt(LAYOUT);
            // The saved failure text is used only when the state parse did not already set a
            // reason.
            entry.failure = entry.failure.isBlank() ? tag.getString(FAILURE) : entry.failure;
            entry.revealed = tag.getBoolean(REVEALED);
            // Saves without an instance number count an entry with a placed surface as instance one.
            entry.instanceNumber = tag.contains(INSTANCE)
                    ? Math.max(0, tag.getInt(INSTANCE))
                    : (entry.surface == null ? 0 : 1);
            ListTag nodes = tag.getList(NODES, Tag.TAG_COMPOUND);
            for (int nodeIndex = 0; nodeIndex < nodes.size(); nodeIndex++) {
                CompoundTag nodeTag = nodes.getCompound(nodeIndex);
                try {
                    ResourceKind kind = ResourceKind.valueOf(nodeTag.getString(NODE_KIND));
                    entry.nodes.put(nodeTag.getLong(NODE_POS), new Node(
                            nodeTag.getString(NODE_ID), kind, nodeTag.getBoolean(NODE_CONSUMED)));
                } catch (IllegalArgumentException ignored) {
                    // A node with an unknown kind is skipped.
                }
            }
            ListTag archives = tag.getList(ARCHIVES, Tag.TAG_COMPOUND);
            for (int archiveIndex = 0; archiveIndex < archives.size(); archiveIndex++) {
                CompoundTag archiveTag = archives.getCompound(archiveIndex);
                // Archives without a surface are skipped, since every Archive needs one.
                if (!archiveTag.contains(SURFACE)) {
                    continue;
                }
                Map<Long, Node> archivedNodes = new LinkedHashMap<>();
                readNodes(archiveTag.getList(NODES, Tag.TAG_COMPOUND), archivedNodes);
                entry.archives.add(new Archive(archiveTag.getString(DIMENSION),
                        BlockPos.of(archiveTag.getLong(SURFACE)), archivedNodes));
            }
            data.entries.put(mine, entry);
        }
        return data;
    }

    private static void writeNodes(ListTag destination, Map<Long, Node> nodes) {
        // Each node is written as id, packed position, kind name and consumed flag. Load rebuilds
        // the position key from NODE_POS.
        for (Map.Entry<Long, Node> nodeEntry : nodes.entrySet()) {
            CompoundTag nodeTag = new CompoundTag();
            nodeTag.putString(NODE_ID, nodeEntry.getValue().id);
            nodeTag.putLong(NODE_POS, nodeEntry.getKey());
            nodeTag.putString(NODE_KIND, nodeEntry.getValue().kind.name());
            nodeTag.putBoolean(NODE_CONSUMED, nodeEntry.getValue().consumed);
            destination.add(nodeTag);
        }
    }

    /**
     * Skips nodes whose kind name is not a ResourceKind constant, and keeps list order in the
     * destination map.
     */
    private static void readNodes(ListTag source, Map<Long, Node> destination) {
        for (int nodeIndex = 0; nodeIndex < source.size(); nodeIndex++) {
            CompoundTag nodeTag = source.getCompound(nodeIndex);
            try {
                ResourceKind kind = ResourceKind.valueOf(nodeTag.getString(NODE_KIND));
                destination.put(nodeTag.getLong(NODE_POS), new Node(
                        nodeTag.getString(NODE_ID),
                        kind,
                        nodeTag.getBoolean(NODE_CONSUMED)));
            } catch (IllegalArgumentException ignored) {
                // A node with an unknown kind is skipped.
            }
        }
    }

    /**
     * Fields are changed only through MineCatalogData's methods; outside code sees read-only
     * accessors. nodes holds the current instance's ledger, while archives keeps one ledger per
     * retired instance.
     */
    public static final class Entry {
        private State state = State.UNPLANNED;
        private String dimension = "";
        @Nullable private BlockPos surface;
        @Nullable private BlockPos interior;
        private int layoutVersion;
        private String failure = "";
        private boolean revealed;
        private final Map<Long, Node> nodes = new LinkedHashMap<>();
        private int instanceNumber;
        private final List<Archive> archives = new ArrayList<>();

        public State state() { return state; }
        public String dimension() { return dimension; }
        @Nullable public BlockPos surface() { return surface; }
        /** Null until the entry has begun a drive. */
        @Nullable public BlockPos interior() { return interior; }
        public int layoutVersion() { return layoutVersion; }
        public String failure() { return failure; }
        public boolean revealed() { return revealed; }
        public int instanceNumber() { return instanceNumber; }
        public int archivedInstanceCount() { return archives.size(); }
        /**
         * The number the next begin would assign, since begin increments instanceNumber.
         */
        public int nextInstanceNumber() { return instanceNumber + 1; }

        public List<BlockPos> archivedSurfaces() {
            return archives.stream().map(Archive::surface).toList();
        }
    }

    /**
     * Immutable, so changing the consumed flag means replacing the map value.
     */
    private record Node(String id, ResourceKind kind, boolean consumed) {
    }

    /** Node ledger of a retired instance at its original site. */
    private record Archive(String dimension, BlockPos surface, Map<Long, Node> nodes) {
    }
}
