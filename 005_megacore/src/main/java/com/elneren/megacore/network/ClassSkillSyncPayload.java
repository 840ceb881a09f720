/*
 * Carries one player's class progression as a single packet payload: the class id, talent and
 * technique point totals, seven percentage stats, up to three branches, and the skill nodes and
 * talents with their prerequisites and effects. STREAM_CODEC writes fields in a fixed order, and
 * decode reads them back in exactly that order, so a field added on one side must be added at the
 * same position on the other. Every list count read from the wire passes readBoundedCount before
 * any list is allocated. The record constructors then normalise or reject values, so a decoded
 * payload obeys the same rules as one built locally.
 */
package com.elneren.megacore.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClassSkillSyncPayload(String classId,
                                    int earnedTalentPoints,
                                    int spentTalentPoints,
                                    int earnedTechniquePoints,
                                    int spentTechniquePoints,
                                    Stats stats,
                                    List<Branch> branches,
                                    List<Node> nodes,
                                    List<Talent> talents) implements CustomPacketPayload {
    /**
     * Upper bounds for each list count on the wire. Decode throws DecoderException above them, so
     * a sender must keep its lists within these sizes. MAX_RANKS also caps Node.maxRank, and the
     * Talent constructor enforces MAX_TALENT_EFFECTS again.
     */
    private static final int MAX_BRANCHES = 3;
    private static final int MAX_NODES = 128;
    private static final int MAX_TALENTS = 128;
    private static final int MAX_PREREQUISITES = 16;
    private static final int MAX_RANKS = 5;
    private static final int MAX_TALENT_EFFECTS = 4;
    public static final Type<ClassSkillSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "class_skill_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClassSkillSyncPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ClassSkillSyncPayload decode(RegistryFriendlyByteBuf buf) {
                    // Each readUtf limit matches the limit the same field gets in encode (64
                    // here). A string longer than its limit fails on both the write side and the
                    // read side.
                    String classId = buf.readUtf(64);
                    int earned = buf.readVarInt();
                    int spent = buf.readVarInt();
                    int techniqueEarned = buf.readVarInt();
                    int techniqueSpent = buf.readVarInt();
                    // The seven stats are read in the record's component order, which is also the
                    // order encode writes them.
                    Stats stats = new Stats(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
                    int branchCount = readBoundedCount(buf, MAX_BRANCHES, "class talent branches");
                    List<Branch> branches = new ArrayList<>(branchCount);
                    for (int index = 0; index < branchCount; index++) {
                        // Arguments are evaluated left to right, so these four reads take the id,
                        // the title key, a fixed four-byte accent colour and the invested points
                        // in wire order. readInt pairs with writeInt: a colour with its top bit
                        // set is negative, and it stays four bytes here where a VarInt would take
                        // five.
                        branches.add(new Branch(buf.readUtf(64), buf.readUtf(160),
                                buf.readInt(), buf.readVarInt()));
                    }
                    int nodeCount = readBoundedCount(buf, MAX_NODES, "class skill nodes");
                    List<Node> nodes = new ArrayList<>(nodeCount);
                    for (int index = 0; index < nodeCount; index++) {
                        String id = buf.readUtf(128);
                        String title = buf.readUtf(160);
                        String description = buf.readUtf(160);
                        String icon = buf.readUtf(128);
                        String branch = buf.readUtf(64);
                        int x = buf.readVarInt();
                        int y = buf.readVarInt();
                        int activeSlot = buf.readVarInt();
                        String inputType = buf.readUtf(32);
                        int maxRank = buf.readVarInt();
                        int currentRank = buf.readVarInt();
                        // The wire order is unlocked then questMet, but Node takes
                        // questRequirementMet before unlocked, so the constructor call below
                        // passes them in swapped order to put each flag in its place.
                        boolean unlocked = buf.readBoolean();
                        boolean questMet = buf.readBoolean();
                        boolean selected = buf.readBoolean();
                        int rankCount = readBoundedCount(buf, MAX_RANKS, "active skill ranks");
                        List<String> rankKeys = new ArrayList<>(rankCount);
                        for (int rank = 0; rank < rankCount; rank++) {
                            rankKeys.add(buf.readUtf(160));
                        }
                        int prerequisiteCount = readBoundedCount(buf, MAX_PREREQUISITES,
                                "skill prerequisites");
                        List<String> prerequisites = new ArrayList<>(prerequisiteCount);
                        for (int prerequisite = 0; prerequisite < prerequisiteCount; prerequisite++) {
                            prerequisites.add(buf.readUtf(128));
                        }
                        // slotIndex is the last field of each node on the wire and is read inside
                        // the constructor call, after the rank keys and prerequisites. Moving this
                        // read would shift every later field.
                        nodes.add(new Node(id, title, description, icon, branch, x, y,
                                activeSlot, inputType, maxRank, currentRank, rankKeys,
                                prerequisites, questMet, unlocked, selected,
                                buf.readVarInt()));
                    }
                    int talentCount = readBoundedCount(buf, MAX_TALENTS, "class talents");
                    List<Talent> talents = new ArrayList<>(talentCount);
                    for (int index = 0; index < talentCount; index++) {
                        String id = buf.readUtf(128);
                        String title = buf.readUtf(160);
                        String description = buf.readUtf(160);
                        String icon = buf.readUtf(128);
                        String branch = buf.readUtf(64);
                        int row = buf.readVarInt();
                        int column = buf.readVarInt();
                        int cost = buf.readVarInt();
                        int requiredInvestment = buf.readVarInt();
                        boolean unlocked = buf.readBoolean();
                        int prerequisiteCount = readBoundedCount(buf, MAX_PREREQUISITES,
                                "talent prerequisites");
                        List<String> prerequisites = new ArrayList<>(prerequisiteCount);
                        for (int prerequisite = 0; prerequisite < prerequisiteCount; prerequisite++) {
                            prerequisites.add(buf.readUtf(128));
                        }
                        int effectCount = readBoundedCount(buf, MAX_TALENT_EFFECTS,
                                "talent effects");
                        List<TalentEffect> effects = new ArrayList<>(effectCount);
                        for (int effect = 0; effect < effectCount; effect++) {
                            // TalentEffect's constructor throws IllegalArgumentException, not
                            // DecoderException, for a blank or over-long stat id or an amount
                            // outside 1..100, so such a packet fails here.
                            effects.add(new TalentEffect(buf.readUtf(64), buf.readVarInt()));
                        }
                        // A count of zero effects passes readBoundedCount, but the Talent
                        // constructor then throws, because a talent needs one to four effects.
                        talents.add(new Talent(id, title, description, icon, branch, row, column,
                                cost, requiredInvestment, prerequisites, effects, unlocked));
                    }
                    return new ClassSkillSyncPayload(classId, earned, spent,
                            techniqueEarned, techniqueSpent, stats, branches, nodes, talents);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, ClassSkillSyncPayload payload) {
                    buf.writeUtf(payload.classId(), 64);
                    buf.writeVarInt(payload.earnedTalentPoints());
                    buf.writeVarInt(payload.spentTalentPoints());
                    buf.writeVarInt(payload.earnedTechniquePoints());
                    buf.writeVarInt(payload.spentTechniquePoints());
                    buf.writeVarInt(payload.stats().armorPenetrationPercent());
                    buf.writeVarInt(payload.stats().criticalChancePercent());
                    buf.writeVarInt(payload.stats().criticalDamagePercent());
                    buf.writeVarInt(payload.stats().skillCooldownReductionPercent());
                    buf.writeVarInt(payload.stats().damageReductionPercent());
                    buf.writeVarInt(payload.stats().weaponDamageBonusPercent());
                    buf.writeVarInt(payload.stats().staminaEfficiencyPercent());
                    // Each count is written before its elements, matching readBoundedCount on the
                    // read side, so every list here must already be within its MAX_ bound.
                    buf.writeVarInt(payload.branches().size());
                    for (Branch branch : payload.branches()) {
                        buf.writeUtf(branch.id(), 64);
                        buf.writeUtf(branch.titleKey(), 160);
                        buf.writeInt(branch.accentColor());
                        buf.writeVarInt(branch.investedPoints());
                    }
                    buf.writeVarInt(payload.nodes().size());
                    for (Node node : payload.nodes()) {
                        buf.writeUtf(node.id(), 128);
                        buf.writeUtf(node.titleKey(), 160);
                        buf.writeUtf(node.descriptionKey(), 160);
                        buf.writeUtf(node.iconId(), 128);
                        buf.writeUtf(node.branchId(), 64);
                        buf.writeVarInt(node.treeX());
                        buf.writeVarInt(node.treeY());
                        buf.writeVarInt(node.activeOrder());
                        buf.writeUtf(node.inputType(), 32);
                        buf.writeVarInt(node.maxRank());
                        buf.writeVarInt(node.currentRank());
                        // unlocked is written before questRequirementMet, and slotIndex after the
                        // prerequisites, mirroring the read order in decode.
                        buf.writeBoolean(node.unlocked());
                        buf.writeBoolean(node.questRequirementMet());
                        buf.writeBoolean(node.selected());
                        buf.writeVarInt(node.rankDescriptionKeys().size());
                        node.rankDescriptionKeys().forEach(value -> buf.writeUtf(value, 160));
                        buf.writeVarInt(node.prerequisites().size());
                        node.prerequisites().forEach(value -> buf.writeUtf(value, 128));
                        buf.writeVarInt(node.slotIndex());
                    }
                    buf.writeVarInt(payload.talents().size());
                    for (Talent talent : payload.talents()) {
                        buf.writeUtf(talent.id(), 128);
                        buf.writeUtf(talent.titleKey(), 160);
                        buf.writeUtf(talent.descriptionKey(), 160);
                        buf.writeUtf(talent.iconId(), 128);
                        buf.writeUtf(talent.branchId(), 64);
                        buf.writeVarInt(talent.row());
                        buf.writeVarInt(talent.column());
                        buf.writeVarInt(talent.cost());
                        buf.writeVarInt(talent.requiredInvestment());
                        buf.writeBoolean(talent.unlocked());
                        buf.writeVarInt(talent.prerequisites().size());
                        talent.prerequisites().forEach(value -> buf.writeUtf(value, 128));
                        buf.writeVarInt(talent.effects().size());
                        for (TalentEffect effect : talent.effects()) {
                            buf.writeUtf(effect.statId(), 64);
                            buf.writeVarInt(effect.amount());
                        }
                    }
                }
                };

    /**
     * Runs for every payload however it is built, decode included. Negative point totals become 0.
     * A null stats becomes the default: 0 armour penetration, 5 crit chance, 150 crit damage, and
     * 0 for the rest. The three lists become unmodifiable copies. List.copyOf throws
     * NullPointerException for a null list or element, so callers must pass lists, even if empty.
     */
    public ClassSkillSyncPayload {
        earnedTalentPoints = Math.max(0, earnedTalentPoints);
        spentTalentPoints = Math.max(0, spentTalentPoints);
        earnedTechniquePoints = Math.max(0, earnedTechniquePoints);
        spentTechniquePoints = Math.max(0, spentTechniquePoints);
        stats = stats == null ? new Stats(0, 5, 150, 0, 0, 0, 0) : stats;
        branches = List.copyOf(branches);
        nodes = List.copyOf(nodes);
        talents = List.copyOf(talents);
    }

    /**
     * The result is clamped at zero, so overspending reads as nothing left: earned 3 and spent 5
     * gives 0, not -2. availableTechniquePoints below follows the same rule.
     */
    public int availableTalentPoints() {
        return Math.max(0, earnedTalentPoints - spentTalentPoints);
    }

    public int availableTechniquePoints() {
        return Math.max(0, earnedTechniquePoints - spentTechniquePoints);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Rejects negative values (a VarInt can decode to one) and anything above maximum before the
     * caller sizes an ArrayList from the count, so a malformed count cannot cause a huge
     * allocation. label is used only in the error message.
     */
    private static int readBoundedCount(RegistryFriendlyByteBuf buffer, int maximum, String label) {
        int value = buffer.readVarInt();
        if (value < 0 || value > maximum) {
            throw new DecoderException("Invalid " + label + " count: " + value);
        }
        return value;
    }

    public record Stats(int armorPenetrationPercent,
                        int criticalChancePercent,
                        int criticalDamagePercent,
                        int skillCooldownReductionPercent,
                        int damageReductionPercent,
                        int weaponDamageBonusPercent,
                        int staminaEfficiencyPercent) {}

    public record Branch(String id, String titleKey, int accentColor, int investedPoints) {}

    public record TalentEffect(String statId, int amount) {
        /**
         * statId is trimmed first, so the 1..64 length check applies to the trimmed text: " crit "
         * is stored as "crit". A null statId becomes empty and is then rejected.
         */
        public TalentEffect {
            statId = statId == null ? "" : statId.trim();
            if (statId.isEmpty() || statId.length() > 64) {
                throw new IllegalArgumentException("Class talent effect stat id is invalid");
            }
            if (amount < 1 || amount > 100) {
                throw new IllegalArgumentException("Class talent effect amount is outside 1..100");
            }
        }
    }

    public record Node(String id,
                       String titleKey,
                       String descriptionKey,
                       String iconId,
                       String branchId,
                       int treeX,
                       int treeY,
                       int activeOrder,
                       String inputType,
                       int maxRank,
                       int currentRank,
                       List<String> rankDescriptionKeys,
                       List<String> prerequisites,
                       boolean questRequirementMet,
                       boolean unlocked,
                       boolean selected,
                       int slotIndex) {
        /**
         * Order matters: maxRank is clamped to 1..MAX_RANKS before currentRank uses it as an upper
         * bound, which keeps Math.clamp's minimum no greater than its maximum. A locked node
         * always gets rank 0 and slot -1. For an unlocked node with maxRank 3, currentRank 0
         * becomes 1 and currentRank 7 becomes 3, and slotIndex is kept within -1..5. A null
         * inputType defaults to tap.
         */
        public Node {
            activeOrder = Math.max(0, activeOrder);
            inputType = inputType == null ? "tap" : inputType;
            maxRank = Math.clamp(maxRank, 1, MAX_RANKS);
            currentRank = unlocked ? Math.clamp(currentRank, 1, maxRank) : 0;
            slotIndex = unlocked ? Math.clamp(slotIndex, -1, 5) : -1;
            rankDescriptionKeys = List.copyOf(rankDescriptionKeys);
            prerequisites = List.copyOf(prerequisites);
        }
    }

    public record Talent(String id,
                         String titleKey,
                         String descriptionKey,
                         String iconId,
                         String branchId,
                         int row,
                         int column,
                         int cost,
                         int requiredInvestment,
                         List<String> prerequisites,
                         List<TalentEffect> effects,
                         boolean unlocked) {
        /**
         * The copies are made before the size check, so the check sees the stored list.
         * Prerequisites get no size check here, only decode's readBoundedCount.
         */
        public Talent {
            prerequisites = List.copyOf(prerequisites);
            effects = List.copyOf(effects);
            if (effects.isEmpty() || effects.size() > MAX_TALENT_EFFECTS) {
                throw new IllegalArgumentException("Class talent must expose 1..4 effects");
            }
        }
    }
}
