/*
 * Persists, in the overworld's saved data, one defeat per quest and encounter UUID holding the
 * entity id and block position. nearestDefeat answers which recorded defeat of a matching entity,
 * in the anchor's dimension and within a radius, lies closest. recordDefeat writes and marks
 * dirty, while nearestDefeat only reads.
 */
package com.elneren.megacore.quest;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Records encounter defeats per quest. Lookups compare entries only by horizontal distance from an anchor.
 */
public final class WorldQuestEncounterData extends SavedData {
    private static final String FILE_ID = "megacore_world_quest_encounters";
    private static final String DEFEATS = "defeats";
    private static final String ENTITY = "entity";
    private static final String DIMENSION = "dimension";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";

    /**
     * Maps quest id string to a compound keyed by encounter UUID string, each value holding
     * entity, dimension and x, y, z.
     */
    private final CompoundTag defeats;

    private WorldQuestEncounterData() {
        this(new CompoundTag());
    }

    private WorldQuestEncounterData(CompoundTag defeats) {
        this.defeats = defeats;
    }

    /**
     * Always resolves the overworld's storage, so every dimension shares one instance.
     */
    public static WorldQuestEncounterData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(WorldQuestEncounterData::new, WorldQuestEncounterData::load),
                FILE_ID);
    }

    public void recordDefeat(ResourceLocation questId, ResourceLocation entityId, UUID encounterId,
            QuestTarget position) {
        CompoundTag questDefeats = defeats.contains(questId.toString())
                ? defeats.getCompound(questId.toString())
                : new CompoundTag();
        CompoundTag defeat = new CompoundTag();
        defeat.putString(ENTITY, entityId.toString());
        defeat.putString(DIMENSION, position.dimension().toString());
        defeat.putInt(X, position.x());
        defeat.putInt(Y, position.y());
        defeat.putInt(Z, position.z());
        // Recording the same encounter UUID again for a quest overwrites the earlier defeat.
        questDefeats.put(encounterId.toString(), defeat);
        defeats.put(questId.toString(), questDefeats);
        setDirty();
    }

    public Optional<RecordedDefeat> nearestDefeat(ResourceLocation questId, QuestKillTarget target, QuestTarget anchor,
            int maximumHorizontalDistanceBlocks) {
        if (!defeats.contains(questId.toString())) {
            return Optional.empty();
        }
        // The square is computed in long so a radius of 50,000 (2.5 billion squared) does not
        // overflow int.
        long maximumDistanceSquared = (long)maximumHorizontalDistanceBlocks * maximumHorizontalDistanceBlocks;
        RecordedDefeat nearest = null;
        long nearestDistanceSquared = Long.MAX_VALUE;
        CompoundTag questDefeats = defeats.getCompound(questId.toString());
        for (String encounterKey : questDefeats.getAllKeys()) {
            CompoundTag defeat = questDefeats.getCompound(encounterKey);
            ResourceLocation entityId = ResourceLocation.tryParse(defeat.getString(ENTITY));
            ResourceLocation dimension = ResourceLocation.tryParse(defeat.getString(DIMENSION));
            // Entries with an unparsable id or dimension, a non-matching entity, or another
            // dimension are skipped; y never affects the choice.
            if (entityId == null
                    || dimension == null
                    || !target.matches(entityId)
                    || !anchor.dimension().equals(dimension)) {
                continue;
            }

            int x = defeat.getInt(X);
            int y = defeat.getInt(Y);
            int z = defeat.getInt(Z);
            long deltaX = (long)x - anchor.x();
            long deltaZ = (long)z - anchor.z();
            long distanceSquared = deltaX * deltaX + deltaZ * deltaZ;
            // Example: radius 100 gives 10,000, and a defeat at deltaX 60, deltaZ 80 gives 3,600 +
            // 6,400 = 10,000, which is kept because the bound is inclusive. The >= test means a
            // later entry at an equal distance never replaces the current nearest.
            if (distanceSquared > maximumDistanceSquared || distanceSquared >= nearestDistanceSquared) {
                continue;
            }
            UUID encounterId;
            // A key that is not a UUID is skipped here, after the distance test, so it can never
            // be returned.
            try {
                encounterId = UUID.fromString(encounterKey);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            nearest = new RecordedDefeat(encounterId, entityId, new QuestTarget(dimension, x, y, z));
            nearestDistanceSquared = distanceSquared;
        }
        return Optional.ofNullable(nearest);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Writing a copy keeps the serialized tag independent of later changes to the live map.
        tag.put(DEFEATS, defeats.copy());
        return tag;
    }

    /**
     * A save without the defeats key loads as empty.
     */
    private static WorldQuestEncounterData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new WorldQuestEncounterData(tag.contains(DEFEATS) ? tag.getCompound(DEFEATS) : new CompoundTag());
    }

    public record RecordedDefeat(UUID encounterId, ResourceLocation entityId, QuestTarget position) {}
}
