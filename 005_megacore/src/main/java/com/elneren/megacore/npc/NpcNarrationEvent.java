/*
 * A NeoForge bus event that carries the player, the role id and the narration translation keys.
 * Listeners may replace the body key or set an addendum key, while the player and role stay fixed.
 */
package com.elneren.megacore.npc;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Carries an NPC's narration body and addendum keys, which listeners may replace. */
public final class NpcNarrationEvent extends Event {
    private final ServerPlayer player;
    private final ResourceLocation roleId;
    private String bodyKey;
    /**
     * Empty until a listener sets one; both setters reject null, so a listener cannot clear a key
     * to null.
     */
    private String addendumKey = "";

    public NpcNarrationEvent(ServerPlayer player, ResourceLocation roleId, String bodyKey) {
        this.player = player;
        this.roleId = roleId;
        this.bodyKey = bodyKey;
    }

    public ServerPlayer player() { return player; }
    public ResourceLocation roleId() { return roleId; }
    public String bodyKey() { return bodyKey; }
    public void setBodyKey(String key) { bodyKey = Objects.requireNonNull(key); }
    public String addendumKey() { return addendumKey; }
    public void setAddendumKey(String key) { addendumKey = Objects.requireNonNull(key); }
}
