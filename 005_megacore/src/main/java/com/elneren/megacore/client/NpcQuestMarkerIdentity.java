/*
 * Gives each visible marker entry a unique logical id in two passes. The first finds the lowest
 * entity id for each role. The second names that entity by its role id and any other entity as
 * role id, '#', entity id. Service markers use role id, '@', entity UUID instead.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.NpcQuestMarkerPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gives same-role NPCs separate marker identities while the lowest entity id
 * of each role keeps the plain role id.
 */
final class NpcQuestMarkerIdentity {
    private static final char DUPLICATE_SEPARATOR = '#';

    private NpcQuestMarkerIdentity() {
    }

    static List<Identified> identify(List<NpcQuestMarkerPayload.Entry> entries) {
        Map<String, Integer> primaryEntityByRole = new HashMap<>();
        for (NpcQuestMarkerPayload.Entry entry : entries) {
            primaryEntityByRole.merge(entry.roleId(), entry.entityId(), Math::min);
        }

        Set<String> usedIds = new HashSet<>();
        return entries.stream().map(entry -> {
            // Example: role guard with entities 12 and 7 gives the ids guard for 7 and guard#12
            // for 12.
            int primaryEntityId = primaryEntityByRole.get(entry.roleId());
            String logicalId = entry.entityId() == primaryEntityId
                    ? entry.roleId()
                    : entry.roleId() + DUPLICATE_SEPARATOR + entry.entityId();
            if (entry.marker().isServiceMarker()) {
                // Service markers are keyed by the entity's UUID instead.
                logicalId = entry.roleId() + '@' + entry.entityUuid();
            }
            // A repeated id, such as the same entity listed twice, throws instead of quietly
            // merging markers.
            if (!usedIds.add(logicalId)) {
                throw new IllegalArgumentException("Duplicate visible NPC marker identity: " + logicalId);
            }
            return new Identified(logicalId, entry);
        }).toList();
    }

    /**
     * Detects the '#' form given to non-lowest entities that share a role.
     */
    static boolean isTransientDuplicateId(String logicalId) {
        return logicalId.indexOf(DUPLICATE_SEPARATOR) >= 0;
    }

    record Identified(String logicalId, NpcQuestMarkerPayload.Entry entry) {
    }
}
