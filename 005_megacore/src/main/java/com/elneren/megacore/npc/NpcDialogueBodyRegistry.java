/*
 * Routes dialogue-body operations for an entity to whichever adapter claims it. The built-in
 * adapter for NpcDialogueBody entities is checked first, then registered adapters in registration
 * order. Registration replaces a volatile immutable list under a lock, so readers iterate a stable
 * snapshot without locking. Queries on entities that no adapter claims fall back to neutral
 * results: null, false or 0.0.
 */
package com.elneren.megacore.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Append-only provider registry for reusable NPC body implementations.  The
 * built-in adapter for {@link NpcDialogueBody} entities always takes precedence.
 */
public final class NpcDialogueBodyRegistry {
    /**
     * Copy-on-write: each register call publishes a new immutable list, so a concurrent resolve
     * sees either the old or the new list, never a partially updated one.
     */
    private static volatile List<NpcDialogueBodyAdapter> ADAPTERS = List.of();

    /**
     * Only the four core methods are overridden; the other adapter queries come from the
     * interface's own implementations.
     */
    private static final NpcDialogueBodyAdapter BUILT_IN = new NpcDialogueBodyAdapter() {
        @Override
        public boolean supports(Entity entity) {
            return entity instanceof NpcDialogueBody;
        }

        @Override
        public ResourceLocation roleId(Entity entity) {
            return ((NpcDialogueBody) entity).roleId();
        }

        @Override
        public void beginConversation(Entity entity, ServerPlayer player) {
            ((NpcDialogueBody) entity).beginConversation(player);
        }

        @Override
        public void endConversation(Entity entity, ServerPlayer player) {
            ((NpcDialogueBody) entity).endConversation(player);
        }
    };

    private NpcDialogueBodyRegistry() {
    }

    /**
     * Synchronized so two concurrent registrations cannot both copy the same old list and lose one
     * adapter.
     */
    public static synchronized void register(NpcDialogueBodyAdapter adapter) {
        if (adapter == null) {
            throw new IllegalArgumentException("NPC dialogue body adapter must not be null");
        }
        // Duplicates are detected by exact runtime class, so a second instance of an already
        // registered adapter class is rejected even if it is a different object.
        if (ADAPTERS.stream().anyMatch(existing -> existing.getClass() == adapter.getClass())) {
            throw new IllegalStateException("Duplicate NPC dialogue body adapter: "
                    + adapter.getClass().getName());
        }
        List<NpcDialogueBodyAdapter> replacement = new ArrayList<>(ADAPTERS);
        replacement.add(adapter);
        ADAPTERS = List.copyOf(replacement);
    }

    public static boolean supports(Entity entity) {
        return resolve(entity).isPresent();
    }

    public static ResourceLocation roleId(Entity entity) {
        return resolve(entity).map(adapter -> adapter.roleId(entity)).orElse(null);
    }

    /**
     * Unlike resolve, this does not check supports on registered adapters: it asks each in order
     * and returns the first non-null answer.
     */
    public static ResourceLocation markerIdentityRoleId(Entity entity) {
        if (BUILT_IN.supports(entity)) return BUILT_IN.markerIdentityRoleId(entity);
        for (NpcDialogueBodyAdapter adapter : ADAPTERS) {
            ResourceLocation roleId = adapter.markerIdentityRoleId(entity);
            if (roleId != null) return roleId;
        }
        return null;
    }

    public static boolean beginConversation(Entity entity, ServerPlayer player) {
        NpcDialogueBodyAdapter adapter = resolve(entity).orElse(null);
        if (adapter == null) return false;
        adapter.beginConversation(entity, player);
        return true;
    }

    public static boolean endConversation(Entity entity, ServerPlayer player) {
        NpcDialogueBodyAdapter adapter = resolve(entity).orElse(null);
        if (adapter == null) return false;
        adapter.endConversation(entity, player);
        return true;
    }

    public static double overheadAnchorAdjustment(Entity entity) {
        NpcDialogueBodyAdapter adapter = resolve(entity).orElse(null);
        if (adapter == null) return 0.0;
        double adjustment = adapter.overheadAnchorAdjustment(entity);
        // NaN or infinite values fall back to 0.0. Finite values are clamped to [-1, 1], so 1.7
        // becomes 1.0 and -3.0 becomes -1.0.
        if (!Double.isFinite(adjustment)) return 0.0;
        return Math.max(-1.0, Math.min(1.0, adjustment));
    }

    public static boolean isCombatProtected(Entity entity) {
        NpcDialogueBodyAdapter adapter = resolve(entity).orElse(null);
        return adapter != null && adapter.isCombatProtected(entity);
    }

    /**
     * The first match wins, so when two registered adapters both support an entity, the one
     * registered earlier is used.
     */
    private static Optional<NpcDialogueBodyAdapter> resolve(Entity entity) {
        if (BUILT_IN.supports(entity)) return Optional.of(BUILT_IN);
        return ADAPTERS.stream().filter(adapter -> adapter.supports(entity)).findFirst();
    }
}
