/*
 * Persists authored location records as saved data kept on the overworld, whichever level is
 * passed in. Two maps are held: records by LocationKey, and the key of the current record for each
 * definition id. Mutators mark the data dirty so it is written on save. save writes each record
 * under its serialized key; load reads them back, skips entries that cannot be parsed and keeps
 * only current pointers whose record loaded.
 */
package com.elneren.megacore.location;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld-stored authored-location records and the current record per definition.
 */
final class AuthoredLocationData extends SavedData {
	private static final String FILE_ID = "megacore_authored_locations";
	private static final String RECORDS = "records";
	private static final String CURRENT = "current";
	private static final String SCOPE = "scope";
	private static final String DIMENSION = "dimension";
	private static final String LIFECYCLE = "lifecycle";
	private static final String REVISION = "revision";
	private static final String ANCHORS = "anchors";
	private static final String REPLACEMENT_SOURCE_ANCHORS = "replacement_source_anchors";
	private static final String STRUCTURE_BOUNDS = "structure_bounds";

	/**
	 * Mutable and owned by this instance; callers reach it only through the methods below.
	 */
	private final Map<LocationKey, AuthoredLocationRecord> records;
	private final Map<ResourceLocation, LocationKey> current;

	private AuthoredLocationData() {
		this(new LinkedHashMap<>(), new LinkedHashMap<>());
	}

	private AuthoredLocationData(Map<LocationKey, AuthoredLocationRecord> records, Map<ResourceLocation, LocationKey> current) {
		this.records = records;
		this.current = current;
	}

	/**
	 * Loads the data from the overworld storage or creates it empty there, so records from every
	 * dimension share one file.
	 */
	static AuthoredLocationData get(ServerLevel level) {
		return level.getServer().overworld().getDataStorage().computeIfAbsent(
			new Factory<>(AuthoredLocationData::new, AuthoredLocationData::load),
			FILE_ID
		);
	}

	Optional<AuthoredLocationRecord> record(LocationKey key) {
		return Optional.ofNullable(records.get(key));
	}

	Optional<AuthoredLocationRecord> current(ResourceLocation definitionId) {
		// Empty when no current key is set, or when the key names no record.
		return Optional.ofNullable(current.get(definitionId)).map(records::get);
	}

	/**
	 * Picks the highest revision among PREPARING or FAILED records of the definition; with
	 * revisions 2 PREPARING and 3 FAILED it returns revision 3.
	 */
	Optional<AuthoredLocationRecord> unfinished(ResourceLocation definitionId) {
		return records.values().stream()
			.filter(record -> record.key().definitionId().equals(definitionId))
			.filter(record -> record.lifecycle() == LocationLifecycle.PREPARING
				|| record.lifecycle() == LocationLifecycle.FAILED)
			.max(Comparator.comparingLong(AuthoredLocationRecord::revision));
	}

	List<AuthoredLocationRecord> records() {
		// Sorted by serialized key, so the order does not depend on insertion order.
		return records.values().stream().sorted(Comparator.comparing(record -> record.key().serialized())).toList();
	}

	void put(AuthoredLocationRecord record) {
		records.put(record.key(), record);
		setDirty();
	}

	void setCurrent(ResourceLocation definitionId, LocationKey key) {
		current.put(definitionId, key);
		setDirty();
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		CompoundTag encodedRecords = new CompoundTag();
		for (var record : records.values()) {
			CompoundTag encoded = new CompoundTag();
			encoded.putString(SCOPE, record.scope().name());
			encoded.putString(DIMENSION, record.dimension().toString());
			encoded.putString(LIFECYCLE, record.lifecycle().name());
			encoded.putLong(REVISION, record.revision());
			CompoundTag anchors = new CompoundTag();
			// Each position is packed into a single long with BlockPos.asLong and unpacked by
			// BlockPos.of in load.
			record.anchors().forEach((role, position) -> anchors.putLong(role.toString(), position.asLong()));
			encoded.put(ANCHORS, anchors);
			// Stored as six ints: minX, minY, minZ, maxX, maxY, maxZ; load reads them back in that
			// order.
			record.structureBounds().ifPresent(bounds -> encoded.putIntArray(STRUCTURE_BOUNDS, new int[] {
				bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ()
			}));
			// Omitted when empty; load then reads an empty compound and rebuilds an empty map.
			if (!record.replacementSourceAnchors().isEmpty()) {
				CompoundTag sourceAnchors = new CompoundTag();
				record.replacementSourceAnchors().forEach((role, position) ->
					sourceAnchors.putLong(role.toString(), position.asLong()));
				encoded.put(REPLACEMENT_SOURCE_ANCHORS, sourceAnchors);
			}
			// The key is not stored inside the entry; load rebuilds it from this compound key.
			encodedRecords.put(record.key().serialized(), encoded);
		}
		CompoundTag encodedCurrent = new CompoundTag();
		current.forEach((definitionId, key) -> encodedCurrent.putString(definitionId.toString(), key.serialized()));
		tag.put(RECORDS, encodedRecords);
		tag.put(CURRENT, encodedCurrent);
		return tag;
	}

	static AuthoredLocationData load(CompoundTag tag, HolderLookup.Provider registries) {
		Map<LocationKey, AuthoredLocationRecord> records = new LinkedHashMap<>();
		CompoundTag encodedRecords = tag.getCompound(RECORDS);
		for (String rawKey : encodedRecords.getAllKeys()) {
			LocationKey key = LocationKey.parse(rawKey);
			// Records whose key cannot be parsed are dropped silently.
			if (key == null) {
				continue;
			}
			CompoundTag encoded = encodedRecords.getCompound(rawKey);
			ResourceLocation dimension = ResourceLocation.tryParse(encoded.getString(DIMENSION));
			LocationScope scope = parseEnum(LocationScope.class, encoded.getString(SCOPE));
			LocationLifecycle lifecycle = parseEnum(LocationLifecycle.class, encoded.getString(LIFECYCLE));
			// A missing revision reads as 0 and fails the check below, as does a missing
			// dimension, scope or lifecycle, which read as empty strings.
			long revision = encoded.getLong(REVISION);
			// Drops the whole record if any core field is unreadable or the revision is below 1.
			if (dimension == null || scope == null || lifecycle == null || revision < 1L) {
				continue;
			}
			Map<ResourceLocation, BlockPos> anchors = new LinkedHashMap<>();
			CompoundTag encodedAnchors = encoded.getCompound(ANCHORS);
			for (String rawRole : encodedAnchors.getAllKeys()) {
				ResourceLocation role = ResourceLocation.tryParse(rawRole);
				// An unparseable role drops only that one anchor.
				if (role != null) {
					anchors.put(role, BlockPos.of(encodedAnchors.getLong(rawRole)));
				}
			}
			Map<ResourceLocation, BlockPos> replacementSourceAnchors = new LinkedHashMap<>();
			CompoundTag encodedSourceAnchors = encoded.getCompound(REPLACEMENT_SOURCE_ANCHORS);
			for (String rawRole : encodedSourceAnchors.getAllKeys()) {
				ResourceLocation role = ResourceLocation.tryParse(rawRole);
				if (role != null) {
					replacementSourceAnchors.put(role, BlockPos.of(encodedSourceAnchors.getLong(rawRole)));
				}
			}
			Optional<AuthoredLocationPlanningContext.StructureBounds> structureBounds = Optional.empty();
			if (encoded.contains(STRUCTURE_BOUNDS)) {
				int[] values = encoded.getIntArray(STRUCTURE_BOUNDS);
				// Unlike the other fields, malformed bounds make the load fail instead of dropping
				// the record.
				if (values.length != 6) {
					throw new IllegalStateException("Invalid saved authored structure bounds for " + rawKey);
				}
				try {
					structureBounds = Optional.of(new AuthoredLocationPlanningContext.StructureBounds(
						values[0], values[1], values[2], values[3], values[4], values[5]));
				} catch (IllegalArgumentException malformed) {
					throw new IllegalStateException("Invalid saved authored structure bounds for " + rawKey, malformed);
				}
			}
			records.put(key, new AuthoredLocationRecord(key, scope, dimension, lifecycle, revision, anchors, replacementSourceAnchors, structureBounds));
		}
		Map<ResourceLocation, LocationKey> current = new LinkedHashMap<>();
		CompoundTag encodedCurrent = tag.getCompound(CURRENT);
		for (String rawDefinition : encodedCurrent.getAllKeys()) {
			ResourceLocation definitionId = ResourceLocation.tryParse(rawDefinition);
			LocationKey key = LocationKey.parse(encodedCurrent.getString(rawDefinition));
			// A current pointer survives only if its record loaded, so current(...) never yields a
			// dangling key right after a load.
			if (definitionId != null && key != null && records.containsKey(key)) {
				current.put(definitionId, key);
			}
		}
		return new AuthoredLocationData(records, current);
	}

	/**
	 * Returns null for unknown or empty names, because Enum.valueOf throws
	 * IllegalArgumentException for both.
	 */
	private static <E extends Enum<E>> E parseEnum(Class<E> type, String raw) {
		try {
			return Enum.valueOf(type, raw);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}
}
