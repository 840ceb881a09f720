/*
 * Keeps one persisted road attachment per interest point id in the overworld's saved data, and
 * keeps its change counters. stage admits a connection, or returns the stored attachment unchanged
 * when the point, the parent road and the geometry all still match. recordCompletedChunk and
 * markMaterialized swap in updated copies of an attachment that is already staged. removeCascade
 * removes a point and then every attachment whose parent road was removed, repeating until nothing
 * more goes. save writes the records in sequence order, and load drops bad or duplicate records
 * and keeps the next sequence above every sequence it loaded.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.world.interest.WorldInterestPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/// Durable ownership and construction claims for interest-point roads.
final class OwnedRoadAttachmentData extends SavedData {
	private static final String FILE_ID = "megacore_owned_road_attachments";

	/**
	 * Keyed by point id, so a point has at most one attachment; listing and save order come from
	 * each attachment's sequence, not from map order.
	 */
	private final Map<ResourceLocation, OwnedRoadAttachment> attachments;
	/**
	 * Raised by stage, markMaterialized and removeCascade when they change something; chunk
	 * progress alone only marks the data dirty.
	 */
	private long revision;
	/**
	 * Handed out and then incremented by stage, so a replaced attachment always gets a higher
	 * sequence than any earlier one.
	 */
	private long nextSequence;

	private OwnedRoadAttachmentData() {
		this(0L, 1L, new LinkedHashMap<>());
	}

	private OwnedRoadAttachmentData(
			final long revision,
			final long nextSequence,
			final Map<ResourceLocation, OwnedRoadAttachment> attachments) {
		// Clamps decoded values: a missing or negative revision becomes 0, and a next sequence
		// below 1 becomes 1.
		this.revision = Math.max(0L, revision);
		this.nextSequence = Math.max(1L, nextSequence);
		this.attachments = attachments;
	}

	static OwnedRoadAttachmentData get(final MinecraftServer server) {
		// Returns the instance already held in overworld storage, loads it from FILE_ID, or else
		// creates an empty one with revision 0 and next sequence 1.
		return server.overworld().getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(
						OwnedRoadAttachmentData::new,
						OwnedRoadAttachmentData::load),
				FILE_ID);
	}

	long revision() {
		return this.revision;
	}

	List<OwnedRoadAttachment> attachments() {
		// Builds a new immutable list on each call; stored sequences 3, 1, 2 come out as 1, 2, 3.
		return this.attachments.values().stream()
				.sorted(Comparator.comparingLong(OwnedRoadAttachment::sequence))
				.toList();
	}

	OwnedRoadAttachment stage(
			final WorldInterestPoint point,
			final OwnedRoadNetwork.InterestPointConnection connection) {
		if (!connection.connected()
				|| connection.selectedAccess() == null
				|| connection.parentNetworkDistance() < 0.0
				|| connection.segments().size() > 512) {
			throw new IllegalArgumentException(
				"Only bounded connections to the accepted physical road tree may be persisted");
		}
		final OwnedRoadAttachment existing = this.attachments.get(point.id());
		// A re-stage that matches keeps the sequence, the completed chunks and the materialized
		// flag, and does not raise revision; any other case replaces the entry with materialized
		// false and no completed chunks.
		if (existing != null
				&& existing.matches(point)
				&& existing.parentRoadId().equals(connection.selectedAccess().roadId())
				&& OwnedRoadTrace.geometryHash(existing.segments())
					.equals(OwnedRoadTrace.geometryHash(connection.segments()))) {
			return existing;
		}
		final OwnedRoadAttachment accepted = new OwnedRoadAttachment(
				point.id(),
				OwnedRoadAttachment.fingerprint(point),
				this.nextSequence++,
				connection.roadId(),
				connection.selectedAccess().roadId(),
				connection.parentNetworkDistance(),
				connection.selectedAccess(),
				connection.segments(),
				false,
				Set.of());
		this.attachments.put(point.id(), accepted);
		++this.revision;
		this.setDirty();
		return accepted;
	}

	OwnedRoadAttachment recordCompletedChunk(
			final ResourceLocation pointId,
			final long chunk) {
		final OwnedRoadAttachment current = this.attachments.get(pointId);
		if (current == null) {
			throw new IllegalStateException(
					"Cannot complete a chunk for an unknown road attachment: " + pointId);
		}
		final OwnedRoadAttachment updated = current.withCompletedChunk(chunk);
		// An identity check: only a new instance from withCompletedChunk is stored and marked
		// dirty.
		if (updated != current) {
			this.attachments.put(pointId, updated);
			this.setDirty();
		}
		return updated;
	}

	OwnedRoadAttachment markMaterialized(final ResourceLocation pointId) {
		final OwnedRoadAttachment current = this.attachments.get(pointId);
		if (current == null) {
			throw new IllegalStateException(
					"Cannot materialize an unknown road attachment: " + pointId);
		}
		final OwnedRoadAttachment updated = current.markMaterialized();
		// Revision and the dirty mark change only when markMaterialized returned a new instance.
		if (updated != current) {
			this.attachments.put(pointId, updated);
			++this.revision;
			this.setDirty();
		}
		return updated;
	}

	/// Deletes the point and every construction that can only be reached beyond
	/// it, because that descendant's parent road no longer exists.
	List<OwnedRoadAttachment> removeCascade(final ResourceLocation pointId) {
		final ArrayList<OwnedRoadAttachment> removed = new ArrayList<>();
		final Set<String> removedRoads = new HashSet<>();
		// An unknown id removes nothing here, so the loop finds no children and the method returns
		// an empty list without raising revision.
		final OwnedRoadAttachment root = this.attachments.remove(pointId);
		if (root != null) {
			removed.add(root);
			removedRoads.add(root.roadId());
		}
		boolean changed;
		do {
			changed = false;
			// Iterates over a snapshot because entries are removed inside the loop; a later pass
			// also catches a child that was seen before its parent road was added to removedRoads.
			for (final OwnedRoadAttachment attachment : List.copyOf(this.attachments.values())) {
				if (removedRoads.contains(attachment.parentRoadId())) {
					this.attachments.remove(attachment.pointId());
					removed.add(attachment);
					removedRoads.add(attachment.roadId());
					changed = true;
				}
			}
		} while (changed);
		if (!removed.isEmpty()) {
			++this.revision;
			this.setDirty();
		}
		return List.copyOf(removed);
	}

	@Override
	public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
		tag.putLong("revision", this.revision);
		tag.putLong("next_sequence", this.nextSequence);
		final ListTag encoded = new ListTag();
		this.attachments().forEach(attachment -> encoded.add(attachment.encode()));
		tag.put("attachments", encoded);
		return tag;
	}

	private static OwnedRoadAttachmentData load(
			final CompoundTag tag,
			final HolderLookup.Provider registries) {
		final Map<ResourceLocation, OwnedRoadAttachment> attachments = new LinkedHashMap<>();
		long maximumSequence = 0L;
		// A missing or wrongly typed list reads as empty, so the data starts with no attachments.
		final ListTag encoded = tag.getList("attachments", Tag.TAG_COMPOUND);
		for (int index = 0; index < encoded.size(); ++index) {
			try {
				final OwnedRoadAttachment attachment = OwnedRoadAttachment.decode(
						encoded.getCompound(index));
				// The first record for a point id wins; a later duplicate is dropped and does not
				// affect maximumSequence.
				final OwnedRoadAttachment previous = attachments.putIfAbsent(
						attachment.pointId(), attachment);
				if (previous == null) {
					maximumSequence = Math.max(maximumSequence, attachment.sequence());
				}
			} catch (final RuntimeException exception) {
				// Discard one invalid record rather than making the entire
				// network unavailable.
				MegaCore.LOGGER.warn(
						"Ignoring invalid persisted owned-road attachment",
						exception);
			}
		}
		// For example, a stored next_sequence of 4 with a loaded sequence of 9 resumes at 10, so
		// new attachments never reuse a sequence.
		return new OwnedRoadAttachmentData(
				tag.getLong("revision"),
				Math.max(tag.getLong("next_sequence"), maximumSequence + 1L),
				attachments);
	}
}
