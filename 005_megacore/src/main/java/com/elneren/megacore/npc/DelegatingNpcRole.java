/*
 * Implements the decorator pattern for NpcRole. A subclass passes the wrapped role to the
 * constructor and overrides only what it changes. Every other call returns whatever the wrapped
 * role returns, unaltered.
 */
package com.elneren.megacore.npc;

import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Base for roles that forward every call to a wrapped role.
 * <p>Subclasses override only the behaviours they change.</p>
 */
public abstract class DelegatingNpcRole implements NpcRole {
    /**
     * Subclasses call through this field to build on the wrapped result instead of replacing it.
     */
    protected final NpcRole delegate;
    /**
     * A null role fails here at construction, not at the first forwarded call.
     */
    protected DelegatingNpcRole(NpcRole delegate) { this.delegate = Objects.requireNonNull(delegate); }
    @Override public ResourceLocation id() { return delegate.id(); }
    @Override public String nameKey() { return delegate.nameKey(); }
    @Override public boolean usesPlayerSkin() { return delegate.usesPlayerSkin(); }
    @Override public boolean slimArms() { return delegate.slimArms(); }
    @Override public int visualVariant() { return delegate.visualVariant(); }
    @Override public int accentColor() { return delegate.accentColor(); }
    @Override public ItemStack heldItem() { return delegate.heldItem(); }
    @Override public NpcWorkAnimation workAnimation() { return delegate.workAnimation(); }
    @Override public Set<NpcRoleCapability> capabilities() { return delegate.capabilities(); }
    @Override public NpcQuestMarker questMarker(ServerPlayer player) { return delegate.questMarker(player); }
    /**
     * Each overload forwards straight to the wrapped role's matching overload. Overriding the
     * one-argument questMarker therefore does not change what this one returns; override both to
     * change markers everywhere.
     */
    @Override public NpcQuestMarker questMarker(ServerPlayer player, Entity entity) {
        return delegate.questMarker(player, entity);
    }
    @Override public boolean canInteract(ServerPlayer player, Entity entity) { return delegate.canInteract(player, entity); }
    /**
     * This only forwards. A subclass that overrides it must call the delegate itself if the
     * wrapped role's start-of-conversation work should still happen.
     */
    @Override public void onConversationStarted(ServerPlayer player) { delegate.onConversationStarted(player); }
    @Override public NpcDialogue dialogue(ServerPlayer player) { return delegate.dialogue(player); }
    @Override public NpcActionResult handleQuestAction(
            ServerPlayer player, NpcDialogue.QuestAction action, ResourceLocation questId) {
        return delegate.handleQuestAction(player, action, questId);
    }
    @Override public NpcActionResult handleChoice(ServerPlayer player, String choiceId) {
        return delegate.handleChoice(player, choiceId);
    }
}
