/*
 * Describes an NPC role. Implementations must supply the ID, name key, dialogue and choice
 * handling. Defaults cover appearance (player skin, arm style, accent color, held item, work
 * animation), capabilities, quest markers and quest-action handling, and any of them may be
 * overridden.
 */
package com.elneren.megacore.npc;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public interface NpcRole {
    ResourceLocation id();

    String nameKey();

    default boolean usesPlayerSkin() {
        return true;
    }

    default boolean slimArms() {
        return false;
    }

    default int visualVariant() {
        return 0;
    }

    default int accentColor() {
        return 0xD4A43C;
    }

    default ItemStack heldItem() {
        return ItemStack.EMPTY;
    }

    default NpcWorkAnimation workAnimation() {
        return NpcWorkAnimation.IDLE;
    }

    /** NPC-specific behavior contracts of this role. */
    default Set<NpcRoleCapability> capabilities() {
        return Set.of();
    }

    default NpcQuestMarker questMarker(ServerPlayer player) {
        return NpcQuestMarker.NONE;
    }

    /**
     * The requester-aware overload falls back to the player-only one. A role that overrides only
     * the single-argument form still gets its marker through this call.
     */
    default NpcQuestMarker questMarker(ServerPlayer player, Entity requester) {
        return questMarker(player);
    }

    default boolean canInteract(ServerPlayer player, Entity requester) {
        return true;
    }

    default void onConversationStarted(ServerPlayer player) {
    }

    NpcDialogue dialogue(ServerPlayer player);

    default NpcActionResult handleQuestAction(
            ServerPlayer player,
            NpcDialogue.QuestAction action,
            ResourceLocation questId
    ) {
        // By default, quest actions are delegated to NpcQuestActions under this role's ID.
        return NpcQuestActions.execute(player, this.id(), action, questId);
    }

    NpcActionResult handleChoice(ServerPlayer player, String action);
}
