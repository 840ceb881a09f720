/*
 * Carries a whole quest journal snapshot in one custom packet payload: pages, quest entries with
 * objective rows, world markers, a guidance block, a progression summary and a notice string.
 * Nested records hold each part. Their compact constructors normalize display text through
 * QuestMarkerText and check limits. decode builds every value through those same constructors, so
 * received data passes the same rules as data built locally. encode and decode must walk the
 * fields in exactly the same order, because the wire format has no field tags.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.quest.QuestMarkerText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The decode caps are 256 pages, 1024 quests, 1024 markers and 16 objective rows per quest. Page's
 * six-argument constructor sets journalParent to "" and journalOrder to 0. Entry copies
 * objectiveRows with List.copyOf, so a null list or null row fails, and it rejects more than
 * MAX_OBJECTIVE_ROWS rows both when built and when decoded. ObjectiveRow's four-argument
 * constructor sets itemId to "".
 */
public record QuestSyncPayload(List<Page> pages, List<Entry> quests, List<Marker> markers, QuestGuidancePayload guidance,
                               Power power, String notice) implements CustomPacketPayload { private static final int MAX_PAGES = 256; private static final int MAX_QUESTS = 1024; private static final int MAX_MARKERS = 1024; private static final int MAX_OBJECTIVE_ROWS = 16; public record Page(String id, String title, String description, String icon, int accentColor, int totalQuests, String journalParent, int journalOrder) { public Page(String id, String title, String description, String icon, int accent, int total) { this(id, title, description, icon, accent, total, "", 0); } public Page { title = QuestMarkerText.normalizeForWire(title); description = QuestMarkerText.normalizeForWire(description); }} public record Entry(String id, String pageId, String title, String hudTitle, String description, String instructions, String objective, String hudObjective, boolean hudTargetLabel, boolean hudProgressVisible, int presentationStep, int presentationTotalSteps, String objectiveIcon, String objectivePortrait, int current, int target, String status, String rewardItem, int rewardCount, boolean tracked, boolean locatable, String locationName, List<ObjectiveRow> objectiveRows) { public Entry { title = QuestMarkerText.normalizeForWire(title); hudTitle = QuestMarkerText.normalizeForWire(hudTitle); description = QuestMarkerText.normalizeForWire(description); instructions = QuestMarkerText.normalizeForWire(instructions); objective = QuestMarkerText.normalizeForWire(objective); hudObjective = QuestMarkerText.normalizeForWire(hudObjective); locationName = QuestMarkerText.normalizeForWire(locationName); objectiveRows = List.copyOf(objectiveRows); if (objectiveRows.size() > MAX_OBJECTIVE_ROWS) throw new IllegalArgumentException("Too many quest objective rows: " + objectiveRows.size()); }} public record ObjectiveRow(String id, String labelTranslationKey, int current, int target, String itemId) { public ObjectiveRow(String id, String labelTranslationKey, int current, int target) { this(id, labelTranslationKey, current, target, ""); }} public record Marker(String questId, String pageId, String name, String dimension, int x, int y, int z,
                          double presentationX, double presentationY, double presentationZ,
                          int accentColor, String status, boolean tracked, boolean turnIn, boolean hideAtArrival,
                          int arrivalRadiusBlocks) {
    /**
     * Convenience form for callers that have only a block position; the arrival radius passes
     * unchanged into arrivalRadiusBlocks.
     */
    public Marker(String questId, String pageId, String name, String dimension, int x, int y, int z,
                  int accent, String status, boolean tracked, boolean turnIn, boolean hideAtArrival,
                  int arrivalRadius) {
        // The presentation center is the middle of the block: x = 10 gives 10.5, and x = -3 gives
        // -2.5, which still lies inside block -3 because that block spans -3 to -2.
        this(questId, pageId, name, dimension, x, y, z, x + 0.5D, y + 0.5D, z + 0.5D,
                accent, status, tracked, turnIn, hideAtArrival, arrivalRadius);
    }

    /**
     * Runs for both constructors and for every decoded marker.
     */
    public Marker {
        name = QuestMarkerText.normalizeForWire(name);
        // NaN or infinite centers are rejected, so a packet carrying one fails to decode instead
        // of yielding a marker with no usable position.
        if (!Double.isFinite(presentationX) || !Double.isFinite(presentationY) || !Double.isFinite(presentationZ)) {
            throw new IllegalArgumentException("Quest marker presentation center must be finite");
        }
    }
}
/**
 * Has no validation; the defaults in the payload constructor are its only fallback values.
 */
public record Power(boolean managed, int act, int chapter, boolean campaignComplete, String nextQuestTitle, int entryWeaponMinimum, int entryWeaponMaximum, int entryEnhancementMinimum, int entryEnhancementMaximum, int weaponFloor, int enhancementFloor, int weaponCap) {}
/**
 * The lists become immutable copies that reject null elements. A null guidance becomes an empty
 * guidance with zero times. A null power becomes an unmanaged Power with act and chapter 0, weapon
 * range 1 to 20, enhancement range 0 to 20, floors 1 and 0, and cap 20.
 */
public QuestSyncPayload { pages = List.copyOf(pages); quests = List.copyOf(quests); markers = List.copyOf(markers); guidance = guidance == null ? QuestGuidancePayload.none(0L, 0L, "") : guidance; power = power == null ? new Power(false, 0, 0, false, "", 1, 20, 0, 20, 1, 0, 20) : power; } @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
public static final Type<QuestSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "quest_sync"));
/**
 * Binds the two private methods below; any field added to a record must go into both at the same
 * position.
 */
public static final StreamCodec<RegistryFriendlyByteBuf, QuestSyncPayload> STREAM_CODEC = StreamCodec.of(QuestSyncPayload::encode, QuestSyncPayload::decode);
private static void encode(RegistryFriendlyByteBuf buffer, QuestSyncPayload payload) {
    // Every list is prefixed with its VarInt size, and decode checks that size against the caps.
    buffer.writeVarInt(payload.pages().size());
    // accentColor is written as a fixed four-byte int, so a color with the top byte set, which is
    // negative as an int, takes four bytes and not a five-byte VarInt.
    for (Page page : payload.pages()) { buffer.writeUtf(page.id()); buffer.writeUtf(page.title()); buffer.writeUtf(page.description()); buffer.writeUtf(page.icon()); buffer.writeInt(page.accentColor()); buffer.writeVarInt(page.totalQuests()); buffer.writeUtf(page.journalParent()); buffer.writeVarInt(page.journalOrder()); }
    buffer.writeVarInt(payload.quests().size());
    for (Entry entry : payload.quests()) {
        // This field order is the order of the locals read in decode.
        buffer.writeUtf(entry.id()); buffer.writeUtf(entry.pageId()); buffer.writeUtf(entry.title()); buffer.writeUtf(entry.hudTitle()); buffer.writeUtf(entry.description()); buffer.writeUtf(entry.instructions()); buffer.writeUtf(entry.objective()); buffer.writeUtf(entry.hudObjective()); buffer.writeBoolean(entry.hudTargetLabel()); buffer.writeBoolean(entry.hudProgressVisible()); buffer.writeVarInt(entry.presentationStep()); buffer.writeVarInt(entry.presentationTotalSteps()); buffer.writeUtf(entry.objectiveIcon()); buffer.writeUtf(entry.objectivePortrait()); buffer.writeVarInt(entry.current()); buffer.writeVarInt(entry.target()); buffer.writeUtf(entry.status()); buffer.writeUtf(entry.rewardItem()); buffer.writeVarInt(entry.rewardCount()); buffer.writeBoolean(entry.tracked()); buffer.writeBoolean(entry.locatable()); buffer.writeUtf(entry.locationName());
        // The row count follows the entry's scalar fields, then the rows themselves, each ending
        // with itemId.
        buffer.writeVarInt(entry.objectiveRows().size());
        for (ObjectiveRow row : entry.objectiveRows()) { buffer.writeUtf(row.id()); buffer.writeUtf(row.labelTranslationKey()); buffer.writeVarInt(row.current()); buffer.writeVarInt(row.target()); buffer.writeUtf(row.itemId()); }
    }
    // Block coordinates and accent are fixed ints, the presentation center is three doubles, and
    // the arrival radius is a VarInt.
    buffer.writeVarInt(payload.markers().size()); for (Marker marker : payload.markers()) { buffer.writeUtf(marker.questId()); buffer.writeUtf(marker.pageId()); buffer.writeUtf(marker.name()); buffer.writeUtf(marker.dimension()); buffer.writeInt(marker.x()); buffer.writeInt(marker.y()); buffer.writeInt(marker.z()); buffer.writeDouble(marker.presentationX()); buffer.writeDouble(marker.presentationY()); buffer.writeDouble(marker.presentationZ()); buffer.writeInt(marker.accentColor()); buffer.writeUtf(marker.status()); buffer.writeBoolean(marker.tracked()); buffer.writeBoolean(marker.turnIn()); buffer.writeBoolean(marker.hideAtArrival()); buffer.writeVarInt(marker.arrivalRadiusBlocks()); }
    // Guidance sits between markers and power on both sides; QuestGuidancePayload owns its layout.
    QuestGuidancePayload.encode(buffer, payload.guidance());
    // notice is the last value in the packet.
    Power power = payload.power(); buffer.writeBoolean(power.managed()); buffer.writeVarInt(power.act()); buffer.writeVarInt(power.chapter()); buffer.writeBoolean(power.campaignComplete()); buffer.writeUtf(power.nextQuestTitle()); buffer.writeVarInt(power.entryWeaponMinimum()); buffer.writeVarInt(power.entryWeaponMaximum()); buffer.writeVarInt(power.entryEnhancementMinimum()); buffer.writeVarInt(power.entryEnhancementMaximum()); buffer.writeVarInt(power.weaponFloor()); buffer.writeVarInt(power.enhancementFloor()); buffer.writeVarInt(power.weaponCap()); buffer.writeUtf(payload.notice());
}
/**
 * Each count is checked before a list is sized from it, so a corrupt count fails before
 * allocation. Negative counts are rejected because a VarInt can decode to a negative int.
 */
private static QuestSyncPayload decode(RegistryFriendlyByteBuf buffer) {
    int pageCount = buffer.readVarInt();
    if (pageCount < 0 || pageCount > MAX_PAGES) {
        throw new IllegalArgumentException("Invalid quest page sync size: " + pageCount);
    }
    // Java evaluates constructor arguments left to right, so the reads inside the call consume the
    // buffer in the same field order encode wrote.
    List<Page> pages = new ArrayList<>(pageCount); for (int i = 0; i < pageCount; i++) pages.add(new Page(buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readInt(), buffer.readVarInt(), buffer.readUtf(), buffer.readVarInt()));
    int size = buffer.readVarInt();
    if (size < 0 || size > MAX_QUESTS) {
        throw new IllegalArgumentException("Invalid quest sync size: " + size);
    }
    List<Entry> quests = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
        // Read into named locals because the rows must be decoded after these fields but passed as
        // the last constructor argument.
        String id = buffer.readUtf(); String pageId = buffer.readUtf(); String title = buffer.readUtf(); String hudTitle = buffer.readUtf(); String description = buffer.readUtf(); String instructions = buffer.readUtf(); String objective = buffer.readUtf(); String hudObjective = buffer.readUtf(); boolean targetLabel = buffer.readBoolean(); boolean progressVisible = buffer.readBoolean(); int step = buffer.readVarInt(); int stepTotal = buffer.readVarInt(); String icon = buffer.readUtf(); String portrait = buffer.readUtf(); int current = buffer.readVarInt(); int target = buffer.readVarInt(); String status = buffer.readUtf(); String reward = buffer.readUtf(); int rewardCount = buffer.readVarInt(); boolean tracked = buffer.readBoolean(); boolean locatable = buffer.readBoolean(); String locationName = buffer.readUtf(); int rowCount = buffer.readVarInt();
        // Checked here, before any row is read, so an oversized count fails at once; Entry repeats
        // the check.
        if (rowCount < 0 || rowCount > MAX_OBJECTIVE_ROWS) throw new IllegalArgumentException("Invalid quest objective row count: " + rowCount);
        List<ObjectiveRow> rows = new ArrayList<>(rowCount); for (int row = 0; row < rowCount; row++) rows.add(new ObjectiveRow(buffer.readUtf(), buffer.readUtf(), buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf()));
        // Entry's constructor normalizes the text fields again on the receiving side.
        quests.add(new Entry(id, pageId, title, hudTitle, description, instructions, objective, hudObjective, targetLabel, progressVisible, step, stepTotal, icon, portrait, current, target, status, reward, rewardCount, tracked, locatable, locationName, rows));
    }
    int markerSize = buffer.readVarInt();
    if (markerSize < 0 || markerSize > MAX_MARKERS) {
        throw new IllegalArgumentException("Invalid quest marker sync size: " + markerSize);
    }
    List<Marker> markers = new ArrayList<>(markerSize);
    // Uses the full constructor, so the sent presentation center is kept and not recomputed from
    // the block position, and the finite check applies.
    for (int i = 0; i < markerSize; i++) markers.add(new Marker(buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readInt(), buffer.readUtf(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt()));
    // The Power arguments also rely on left-to-right evaluation to match the write order.
    QuestGuidancePayload guidance = QuestGuidancePayload.decode(buffer); Power power = new Power(buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readUtf(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    // notice is read last, after guidance and power have consumed their bytes.
    return new QuestSyncPayload(pages, quests, markers, guidance, power, buffer.readUtf());
}
}
