/*
 * Client copy of the player's class skills: points, stats, branches, technique nodes and talents,
 * all replaced by each sync payload. The can* checks combine the synced flags with the point
 * balances and prerequisite lookups, so the UI can enable actions before asking the server.
 * revision changes on every apply and clear, so screens can detect new data by comparing it.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.ClassSkillSyncPayload;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class ClientClassSkillState {
    private static String classId = "none";
    private static int earnedTalentPoints;
    private static int spentTalentPoints;
    private static int earnedTechniquePoints;
    private static int spentTechniquePoints;
    /**
     * Default stats used before the first sync; clear rebuilds the same values.
     */
    private static ClassSkillSyncPayload.Stats stats = new ClassSkillSyncPayload.Stats(0, 5, 150, 0, 0, 0, 0);
    private static List<ClassSkillSyncPayload.Branch> branches = List.of();
    private static List<ClassSkillSyncPayload.Node> nodes = List.of();
    private static List<ClassSkillSyncPayload.Talent> talents = List.of();
    /**
     * Incremented and never reset, so a change stays detectable even across clear.
     */
    private static long revision;

    private ClientClassSkillState() {
    }

    public static void apply(ClassSkillSyncPayload payload) {
        classId = payload.classId();
        earnedTalentPoints = payload.earnedTalentPoints();
        spentTalentPoints = payload.spentTalentPoints();
        earnedTechniquePoints = payload.earnedTechniquePoints();
        spentTechniquePoints = payload.spentTechniquePoints();
        stats = payload.stats();
        // Stored as unmodifiable copies, so later changes to the payload's lists do not reach this
        // state.
        branches = List.copyOf(payload.branches());
        nodes = List.copyOf(payload.nodes());
        talents = List.copyOf(payload.talents());
        revision++;
    }

    public static void clear() {
        classId = "none";
        earnedTalentPoints = 0;
        spentTalentPoints = 0;
        earnedTechniquePoints = 0;
        spentTechniquePoints = 0;
        stats = new ClassSkillSyncPayload.Stats(0, 5, 150, 0, 0, 0, 0);
        branches = List.of();
        nodes = List.of();
        talents = List.of();
        revision++;
    }

    public static String classId() {
        return classId;
    }

    public static List<ClassSkillSyncPayload.Node> nodes() {
        return nodes;
    }

    public static int earnedTalentPoints() {
        return earnedTalentPoints;
    }

    public static int spentTalentPoints() {
        return spentTalentPoints;
    }

    public static int availableTalentPoints() {
        // Clamped at zero, so earned 3 and spent 5 gives 0, not -2.
        return Math.max(0, earnedTalentPoints - spentTalentPoints);
    }

    public static int availableTechniquePoints() {
        return Math.max(0, earnedTechniquePoints - spentTechniquePoints);
    }

    public static ClassSkillSyncPayload.Stats stats() {
        return stats;
    }

    public static List<ClassSkillSyncPayload.Branch> branches() {
        return branches;
    }

    public static List<ClassSkillSyncPayload.Talent> talents() {
        return talents;
    }

    public static long revision() {
        return revision;
    }

    public static Optional<ClassSkillSyncPayload.Node> find(String skillId) {
        // Linear search that returns the first node with a matching id.
        return nodes.stream().filter(node -> node.id().equals(skillId)).findFirst();
    }

    public static boolean isUnlocked(ResourceLocation skillId) {
        // Compares the location's string form with node ids; an unknown id counts as locked.
        return find(skillId.toString()).map(ClassSkillSyncPayload.Node::unlocked).orElse(false);
    }

    public static Optional<ClassSkillSyncPayload.Talent> findTalent(String talentId) {
        return talents.stream().filter(talent -> talent.id().equals(talentId)).findFirst();
    }

    public static boolean canUnlockTalent(ClassSkillSyncPayload.Talent talent) {
        if (talent == null || talent.unlocked() || availableTalentPoints() < talent.cost()) return false;
        // A branch missing from the list counts as 0 invested. For example, a talent requiring 5
        // is blocked at 3 invested, or if its branch is absent.
        if (branches.stream().filter(branch -> branch.id().equals(talent.branchId()))
                .mapToInt(ClassSkillSyncPayload.Branch::investedPoints).findFirst().orElse(0) < talent.requiredInvestment()) return false;
        // Each prerequisite id must resolve to an unlocked talent; an unknown id fails the check.
        return talent.prerequisites().stream().allMatch(prerequisite -> findTalent(prerequisite)
                .map(ClassSkillSyncPayload.Talent::unlocked).orElse(false));
    }

    public static boolean canUnlock(ClassSkillSyncPayload.Node node) {
        // Unlocking a node needs only one available technique point, not a per-node cost, plus the
        // quest requirement.
        if (node == null || node.unlocked() || !node.questRequirementMet() || availableTechniquePoints() <= 0) {
            return false;
        }
        return node.prerequisites().stream().allMatch(prerequisite -> find(prerequisite)
                .map(ClassSkillSyncPayload.Node::unlocked).orElse(false));
    }

    public static boolean canUpgrade(ClassSkillSyncPayload.Node node) {
        // Also needs one free technique point and a rank below maxRank, e.g. rank 2 of 3 with 1
        // point passes.
        return node != null && node.unlocked() && node.currentRank() < node.maxRank() && availableTechniquePoints() > 0;
    }

    public static boolean canSelect(ClassSkillSyncPayload.Node node) {
        return node != null && node.unlocked();
    }
}
