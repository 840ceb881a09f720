package com.elneren.megacore.npc;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Lets an entity that does not implement {@link NpcDialogueBody} itself act as an NPC dialogue body. */
public interface NpcDialogueBodyAdapter {
    boolean supports(Entity entity);
    ResourceLocation roleId(Entity entity);

    /** Role id used for the entity's quest marker, or null when the entity is not supported. */
    default ResourceLocation markerIdentityRoleId(Entity entity) {
        // Returns null for unsupported entities, so roleId is only ever asked about supported
        // ones.
        return supports(entity) ? roleId(entity) : null;
    }
    void beginConversation(Entity entity, ServerPlayer player);

    default void endConversation(Entity entity, ServerPlayer player) {}

    /**
     * Unless overridden, every adapted entity is treated as combat-protected.
     */
    default boolean isCombatProtected(Entity entity) { return true; }

    /**
     * Default 0 leaves the overhead anchor unshifted.
     */
    default double overheadAnchorAdjustment(Entity entity) { return 0.0D; }
}
