/*
 * Lets gnome entities act as dialogue bodies for quest NPC roles. Only gnomes flagged as quest
 * NPCs are accepted. The other methods cast the entity straight to GnomeEntity, so they depend on
 * supports having returned true first.
 */
package com.elneren.megabic.npc;

import com.elneren.megacompanions.entity.GnomeEntity;
import com.elneren.megacore.npc.NpcDialogueBodyAdapter;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

final class MegaBicGnomeNpcBodyAdapter implements NpcDialogueBodyAdapter {
    @Override
    public boolean supports(Entity entity) {
        return entity instanceof GnomeEntity gnome && gnome.isQuestNpc();
    }

    @Override
    public ResourceLocation roleId(Entity entity) {
        return ((GnomeEntity) entity).roleId();
    }

    @Override
    public void beginConversation(Entity entity, ServerPlayer player) {
        ((GnomeEntity) entity).beginQuestConversation(player);
    }

    @Override
    public void endConversation(Entity entity, ServerPlayer player) {
        ((GnomeEntity) entity).endQuestConversation(player);
    }

    @Override
    public double overheadAnchorAdjustment(Entity entity) {
        // This fixed vertical shift for the overhead anchor is the same for every gnome, whatever
        // its role.
        return -0.56D;
    }
}
