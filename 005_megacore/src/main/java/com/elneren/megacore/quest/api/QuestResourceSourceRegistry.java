/*
 * Resolves where a player can obtain a resource, keyed by source id. Plain sources give only an
 * Optional QuestTarget; detailed sources also give an NPC role or a route action text, and
 * registerDetailed files them in both maps so find() and resolve() each work for any registered
 * id. resolve() prefers the detailed function and otherwise wraps the plain target as a block
 * source. Both maps are guarded by the class monitor, while the source functions themselves run
 * outside it.
 */
package com.elneren.megacore.quest.api;

import com.elneren.megacore.quest.QuestTarget;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class QuestResourceSourceRegistry {
    private static final Map<ResourceLocation, Function<ServerPlayer, Optional<QuestTarget>>> SOURCES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Function<ServerPlayer, Optional<SourceTarget>>> DETAILS = new LinkedHashMap<>();

    private QuestResourceSourceRegistry() {
    }

    public record SourceTarget(
            QuestTarget target,
            ResourceLocation npcRole,
            Component routeAction
    ) {
        /**
         * Compact constructor: the target is mandatory, while npcRole and routeAction may be null;
         * each factory below sets at most one of them.
         */
        public SourceTarget {
            Objects.requireNonNull(target);
        }

        public SourceTarget(QuestTarget target, ResourceLocation npcRole) {
            this(target, npcRole, null);
        }

        /**
         * route requires an action, npc requires a role, and block leaves both null.
         */
        public static SourceTarget route(QuestTarget target, Component action) {
            return new SourceTarget(target, null, Objects.requireNonNull(action));
        }

        public static SourceTarget block(QuestTarget target) {
            return new SourceTarget(target, null);
        }

        public static SourceTarget npc(QuestTarget target, ResourceLocation role) {
            return new SourceTarget(target, Objects.requireNonNull(role));
        }
    }

    public static synchronized void registerDetailed(
            ResourceLocation id,
            Function<ServerPlayer, Optional<SourceTarget>> source) {
        Objects.requireNonNull(source);
        // The target-only adapter is registered first, so a duplicate id throws here before
        // DETAILS is touched and the two maps stay in step.
        register(id, player -> source.apply(player).map(SourceTarget::target));
        DETAILS.put(id, source);
    }

    public static Optional<SourceTarget> resolve(ServerPlayer player, ResourceLocation id) {
        Function<ServerPlayer, Optional<SourceTarget>> source;
        synchronized (QuestResourceSourceRegistry.class) {
            source = DETAILS.get(id);
        }
        // Without a detailed function, for example an id registered through register(), a found
        // target becomes SourceTarget.block(target) and an unknown id gives empty; a detailed
        // function must not return null.
        return source == null
                ? find(player, id).map(SourceTarget::block)
                : Objects.requireNonNull(source.apply(player));
    }

    public static synchronized void register(
            ResourceLocation id,
            Function<ServerPlayer, Optional<QuestTarget>> source) {
        // Both arguments must be non-null; the first function registered for an id wins and a
        // repeat throws.
        if (SOURCES.putIfAbsent(Objects.requireNonNull(id), Objects.requireNonNull(source)) != null) {
            throw new IllegalStateException("Duplicate resource source: " + id);
        }
    }

    public static Optional<QuestTarget> find(ServerPlayer player, ResourceLocation id) {
        Function<ServerPlayer, Optional<QuestTarget>> source;
        synchronized (QuestResourceSourceRegistry.class) {
            source = SOURCES.get(id);
        }
        // A source function must return an Optional, never null; a null return throws
        // NullPointerException here.
        return source == null
                ? Optional.empty()
                : Objects.requireNonNull(source.apply(player));
    }
}
