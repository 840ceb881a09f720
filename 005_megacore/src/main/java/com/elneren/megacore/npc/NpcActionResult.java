/*
 * Outcome of an NPC quest or choice action. The factories build the three shapes, and the
 * constructor rejects inconsistent ones.
 */
package com.elneren.megacore.npc;

import net.minecraft.resources.ResourceLocation;

public record NpcActionResult(Status status, Effect effect, ResourceLocation questId, ResourceLocation nextQuestId, String reasonKey) {
    public enum Status { NONE, SUCCESS, FAILURE }
    public enum Effect { NONE, ACCEPTED, COMPLETED, UPDATED }
    public NpcActionResult {
        // Nulls become NONE, NONE and an empty key, so neither the checks below nor any reader
        // sees null in these three fields.
        status = status == null ? Status.NONE : status; effect = effect == null ? Effect.NONE : effect; reasonKey = reasonKey == null ? "" : reasonKey;
        // For example, success(Effect.NONE, id) throws, as does success with a null questId;
        // nextQuestId stays optional.
        if (status == Status.SUCCESS && (effect == Effect.NONE || questId == null)) throw new IllegalArgumentException("A successful NPC action must identify its effect and quest");
        if (status == Status.FAILURE && reasonKey.isBlank()) throw new IllegalArgumentException("A failed NPC action must provide a localized reason key");
    }
    public static NpcActionResult none() { return new NpcActionResult(Status.NONE, Effect.NONE, null, null, ""); }
    public static NpcActionResult success(Effect effect, ResourceLocation questId) { return new NpcActionResult(Status.SUCCESS, effect, questId, null, ""); }
    public static NpcActionResult success(Effect effect, ResourceLocation questId, ResourceLocation nextQuestId) { return new NpcActionResult(Status.SUCCESS, effect, questId, nextQuestId, ""); }
    /**
     * failure(null) and failure("") both throw, because the key is normalised to empty and then
     * found blank.
     */
    public static NpcActionResult failure(String reasonKey) { return new NpcActionResult(Status.FAILURE, Effect.NONE, null, null, reasonKey); }
}
