/*
 * Collects the locations that quests opt out of fast travel, then uses that set in two checks.
 * fromQuests builds the set and rejects contradictory or unidentifiable opt-outs. permits tests
 * one location record. requireCatalogCoverage fails startup-style validation when an eligible
 * Overworld point of interest has no SAFE_ARRIVAL role and is not in the disabled set.
 */
package com.elneren.megacore.travel;

import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationQuestReferences;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.LocationScope;
import com.elneren.megacore.quest.QuestDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Decides which authored locations allow fast travel. A location qualifies only with a
 * SAFE_ARRIVAL anchor and when no quest has disabled it.
 */
public record FastTravelPolicy(Set<ResourceLocation> disabledLocations) {
    public FastTravelPolicy {
        // Set.copyOf makes an immutable copy and throws on a null set or null elements.
        disabledLocations = Set.copyOf(disabledLocations);
    }

    /**
     * Quests without a location are skipped. An opt-out needs an id because the disabled set is
     * keyed by id, whereas an opt-in without an id is ignored. Repeated identical stances are
     * fine; one location both enabled and disabled throws, listing every such id.
     */
    public static FastTravelPolicy fromQuests(Iterable<QuestDefinition> quests) {
        Set<ResourceLocation> disabled = new HashSet<>();
        Set<ResourceLocation> enabled = new HashSet<>();
        for (QuestDefinition quest : quests) {
            if (quest.location() == null) {
                continue;
            }
            Optional<ResourceLocation> locationId = AuthoredLocationQuestReferences.definitionId(quest);
            if (!quest.location().fastTravelEnabled() && locationId.isEmpty()) {
                throw new IllegalStateException("Explicit fast-travel opt-out requires a location identity: " + quest.id());
            }
            locationId.ifPresent(id -> (quest.location().fastTravelEnabled() ? enabled : disabled).add(id));
        }
        Set<ResourceLocation> conflicts = new HashSet<>(disabled);
        conflicts.retainAll(enabled);
        if (!conflicts.isEmpty()) {
            throw new IllegalStateException("Conflicting fast-travel policy for the same location: " + conflicts);
        }
        return new FastTravelPolicy(disabled);
    }

    /**
     * All conditions must hold: a world-scoped committed Overworld record, a catalog definition in
     * the same dimension that is a point of interest, no quest opt-out, and a SAFE_ARRIVAL anchor
     * on the record itself.
     */
    public boolean permits(AuthoredLocationRecord record) {
        return record.scope() == LocationScope.WORLD
                && record.lifecycle() == LocationLifecycle.COMMITTED
                && Level.OVERWORLD.location().equals(record.dimension())
                && AuthoredLocationCatalog.require(record.key().definitionId()).isPointOfInterest()
                && AuthoredLocationCatalog.require(record.key().definitionId()).dimension().equals(record.dimension())
                && !disabledLocations.contains(record.key().definitionId())
                && record.anchors().containsKey(LocationAnchorRole.SAFE_ARRIVAL);
    }

    public void requireCatalogCoverage(Iterable<AuthoredLocationDefinition> definitions) {
        // Gathers every offending id before throwing so a single message lists them all.
        List<ResourceLocation> missing = new ArrayList<>();
        for (AuthoredLocationDefinition definition : definitions) {
            if (definition.isPointOfInterest()
                    && definition.scope() == LocationScope.WORLD
                    && Level.OVERWORLD.location().equals(definition.dimension())
                    && !disabledLocations.contains(definition.id())
                    && !definition.anchorRoles().contains(LocationAnchorRole.SAFE_ARRIVAL)) {
                missing.add(definition.id());
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Permanent Overworld locations require producer-owned SAFE_ARRIVAL anchors; "
                    + "an intentional opt-out must be explicit in FastTravelPolicy: " + missing);
        }
    }
}
