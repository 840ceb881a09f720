/*
 * Links quests to an authored location definition and an anchor role. Code may register links in a
 * static map guarded by the class lock. spec merges a quest's own location declaration with any
 * registered link: the declaration wins, and a registration that disagrees with it throws.
 * requirePreparedIdentity narrows the result further, to a WORLD-scoped WORLD_SINGLETON definition
 * in the quest's own dimension.
 */
package com.elneren.megacore.location;

import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestLocationDefinition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Code-owned quest to authored-location link; absence is valid for unanchored quests. */
public final class AuthoredLocationQuestReferences {
    /**
     * Insertion-ordered and never cleared or removed from. Every read and write happens under the
     * class monitor.
     */
    private static final Map<ResourceLocation, LocationReferenceSpec> QUEST_REFERENCES =
            new LinkedHashMap<>();

    private AuthoredLocationQuestReferences() {
    }

    /**
     * Checks that the role belongs to the definition before the duplicate test. A second
     * registration for the same quest throws instead of overwriting the first.
     */
    public static synchronized void register(ResourceLocation questId, LocationReferenceSpec reference) {
        Objects.requireNonNull(questId, "questId");
        Objects.requireNonNull(reference, "reference");
        AuthoredLocationDefinition definition = AuthoredLocationCatalog.require(reference.definitionId());
        if (!definition.anchorRoles().contains(reference.anchorRole())) {
            throw new IllegalArgumentException("Authored location "
                    + reference.definitionId() + " does not declare anchor role " + reference.anchorRole());
        }
        if (QUEST_REFERENCES.containsKey(questId))
            throw new IllegalStateException("Duplicate authored location reference for quest " + questId);
        QUEST_REFERENCES.put(questId, reference);
    }

    public static Optional<LocationReferenceSpec> spec(QuestDefinition quest) {
        QuestLocationDefinition location = quest.location();
        LocationReferenceSpec registered;
        // The lock is held only for the map lookup. Catalog lookups below run without it.
        synchronized (AuthoredLocationQuestReferences.class) {
            registered = QUEST_REFERENCES.get(quest.id());
        }
        // A quest without a location declaration falls back to the registered link, which may be
        // absent.
        if (location == null) return Optional.ofNullable(registered);

        // An authored location declaration takes precedence over an interest point.
        ResourceLocation definitionId = location.authoredLocation() != null
                ? location.authoredLocation()
                : location.interestPoint();
        if (definitionId == null) return Optional.ofNullable(registered);

        AuthoredLocationDefinition definition = AuthoredLocationCatalog.require(definitionId);
        // The declared role is derived, not stored: ENTRANCE when the definition has it, otherwise
        // PRIMARY. Example: a registration of (def, APPROACH) against a definition that declares
        // ENTRANCE conflicts and throws.
        ResourceLocation role = definition.anchorRoles().contains(LocationAnchorRole.ENTRANCE)
                ? LocationAnchorRole.ENTRANCE : LocationAnchorRole.PRIMARY;
        LocationReferenceSpec declared = new LocationReferenceSpec(definitionId, role);
        if (registered != null && !registered.equals(declared)) {
            throw new IllegalStateException("Quest declares authored location " + declared
                    + " but code registered " + registered + ": " + quest.id());
        }
        return Optional.of(declared);
    }

    public static Optional<ResourceLocation> definitionId(QuestDefinition quest) {
        return spec(quest).map(LocationReferenceSpec::definitionId);
    }

    /** Resolves the WORLD_SINGLETON identity a prepared fallback quest must use in its own dimension. */
    public static LocationReferenceSpec requirePreparedIdentity(QuestDefinition quest) {
        // Resolves the reference through spec, so a declared location takes priority over a
        // registration here too.
        LocationReferenceSpec reference = spec(quest).orElseThrow(() -> new IllegalStateException(
                "Prepared fallback requires a registered WORLD_SINGLETON authored identity: "
                        + quest.id()));
        AuthoredLocationDefinition definition = AuthoredLocationCatalog.require(reference.definitionId());
        if (definition.scope() != LocationScope.WORLD
                || definition.multiplicity() != LocationMultiplicity.WORLD_SINGLETON) {
            throw new IllegalStateException("Prepared fallback identity must be WORLD/WORLD_SINGLETON: "
                    + definition.id());
        }
        // A quest with no location declaration fails here, even if code registered a reference for
        // it.
        if (quest.location() == null
                || !quest.location().dimension().equals(definition.dimension())) {
            throw new IllegalStateException("Prepared fallback quest dimension must match authored identity "
                    + definition.id() + ": " + quest.id());
        }
        return reference;
    }
}
