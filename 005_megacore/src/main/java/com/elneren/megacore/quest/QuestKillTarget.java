/*
 * Describes a kill objective: a primary entity id, extra accepted ids, extra highlight-only ids,
 * per-entity objective text and a required count. Everything is normalized once in the compact
 * constructor, so the three query methods are plain list and map lookups.
 */
package com.elneren.megacore.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record QuestKillTarget(
        ResourceLocation entityId,
        List<ResourceLocation> acceptedEntityIds,
        List<ResourceLocation> highlightedEntityIds,
        Map<ResourceLocation, String> entityObjectiveTexts,
        int count
) {
    /**
     * Accepted ids start with entityId, then the extra ids in order, skipping nulls and
     * duplicates. Highlighted ids start from the accepted list, so every accepted id is also
     * highlighted. Example: entityId zombie with accepted [husk, zombie, null] gives [zombie,
     * husk]. List.copyOf rejects nulls, so entityId must not be null.
     */
    public QuestKillTarget {
        List<ResourceLocation> accepted = new ArrayList<>();
        accepted.add(entityId);
        if (acceptedEntityIds != null) {
            for (ResourceLocation acceptedId : acceptedEntityIds) {
                if (acceptedId != null && !accepted.contains(acceptedId)) accepted.add(acceptedId);
            }
        }
        acceptedEntityIds = List.copyOf(accepted);
        List<ResourceLocation> highlighted = new ArrayList<>(acceptedEntityIds);
        if (highlightedEntityIds != null) {
            for (ResourceLocation highlightedId : highlightedEntityIds) {
                if (highlightedId != null && !highlighted.contains(highlightedId)) highlighted.add(highlightedId);
            }
        }
        highlightedEntityIds = List.copyOf(highlighted);
        entityObjectiveTexts = entityObjectiveTexts == null ? Map.of() : Map.copyOf(entityObjectiveTexts);
        // A count of zero or below becomes 1.
        count = Math.max(1, count);
    }

    public boolean matches(ResourceLocation killedEntityId) {
        return acceptedEntityIds.contains(killedEntityId);
    }

    public boolean matchesHighlight(ResourceLocation entityId) {
        return highlightedEntityIds.contains(entityId);
    }

    public @Nullable String objectiveText(ResourceLocation entityId) {
        return entityObjectiveTexts.get(entityId);
    }
}
