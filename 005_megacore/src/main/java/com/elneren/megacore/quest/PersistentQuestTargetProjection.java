package com.elneren.megacore.quest;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Projects an immutable persistent target through a bound runtime observation.
 *
 * <p>The persisted type and UUID remain the target identity. A live entity id
 * is permitted only when the observation is alive and its UUID and type match
 * that identity. Otherwise the projection falls back to the remembered
 * position and is never marked live.</p>
 */
public final class PersistentQuestTargetProjection {
    private PersistentQuestTargetProjection() {
    }

    public static Resolved resolve(
            QuestProgress.PersistentEntityTarget persisted,
            @Nullable LiveObservation live) {
        Objects.requireNonNull(persisted, "persisted");
        // The UUID must always match and the observation must be alive. A null persisted type
        // accepts any live type, while a non-null one must equal the live type.
        boolean matchingLiveBody = live != null
                && live.alive()
                && persisted.entityUuid().equals(live.entityUuid())
                && (persisted.entityType() == null || persisted.entityType().equals(live.entityType()));
        if (matchingLiveBody) {
            // The live branch takes the live type and position, so the live type always applies
            // while the body is live.
            return new Resolved(
                    live.entityId(),
                    persisted.entityUuid(),
                    live.entityType(),
                    live.position(),
                    true);
        }
        // The fallback uses id -1 so that Resolved's rule holds: the id is negative exactly when
        // the projection is not live. The type here may be null.
        return new Resolved(
                -1,
                persisted.entityUuid(),
                persisted.entityType(),
                persisted.lastAuthoritativePosition(),
                false);
    }

    public record LiveObservation(
            int entityId,
            UUID entityUuid,
            ResourceLocation entityType,
            QuestTarget position,
            boolean alive) {
        /**
         * A live observation always carries a non-negative id and non-null fields. This is why a
         * live projection never has a null type.
         */
        public LiveObservation {
            if (entityId < 0) {
                throw new IllegalArgumentException("A live quest target requires a runtime entity id");
            }
            Objects.requireNonNull(entityUuid, "entityUuid");
            Objects.requireNonNull(entityType, "entityType");
            Objects.requireNonNull(position, "position");
        }
    }

    public record Resolved(
            int entityId,
            UUID entityUuid,
            @Nullable ResourceLocation entityType,
            QuestTarget position,
            boolean live) {
        public Resolved {
            // The projection is live exactly when entityId is non-negative. For example, -1 with
            // live false is valid, and 0 with live false throws.
            if (live != entityId >= 0) {
                throw new IllegalArgumentException("Live projection and runtime entity id disagree");
            }
            Objects.requireNonNull(entityUuid, "entityUuid");
            Objects.requireNonNull(position, "position");
        }

        public @Nullable ResourceLocation entityType() {
            return entityType;
        }
    }
}
