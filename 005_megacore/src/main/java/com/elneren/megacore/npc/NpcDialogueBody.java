/*
 * Contract for an entity that hosts NPC dialogue; endConversation does nothing unless an
 * implementer overrides it.
 */
package com.elneren.megacore.npc;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public interface NpcDialogueBody {
    Entity npcEntity();
    ResourceLocation roleId();
    void beginConversation(ServerPlayer player);
    default void endConversation(ServerPlayer player) {}
}
