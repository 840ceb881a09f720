/*
 * Holds one world-wide ogre kingdom record in the overworld's saved data, so every dimension's get
 * returns the same instance. The outcome starts UNDECIDED. A choice moves it to TREATY or
 * CHALLENGE, an assault turns UNDECIDED or CHALLENGE into ASSAULTED, and a king death turns
 * CHALLENGE or ASSAULTED into USURPED; TREATY and USURPED have no way out. Mutators call setDirty
 * only on a real change. The record also keeps the last seen king and a set of container
 * normalization keys.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.quest.QuestTarget;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

final class OgreKingdomData extends SavedData {
  private static final String FILE_ID = "megabic_ogre_kingdom";
  private static final String OUTCOME = "outcome";
  private static final String PARTICIPANTS = "participants";
  private static final String DECIDED_BY = "decided_by";
  private static final String TREATY_POLICY_APPLIED = "treaty_policy_applied";
  private static final String KING_DIMENSION = "king_dimension";
  private static final String KING_POSITION = "king_position";
  private static final String KING_ID = "king_id";
  private Outcome outcome;
  private final LinkedHashSet<UUID> participants;
  private UUID decidedBy;
  private boolean treatyPolicyApplied;
  private ResourceLocation kingDimension;
  private BlockPos kingPosition;
  private UUID kingId;
  /**
   * Saved under the literal key "normalized_containers" rather than a named constant.
   */
  private final Set<String> normalizedContainers = new LinkedHashSet<>();

  boolean containersNormalized(String key) {
    return normalizedContainers.contains(key);
  }

  void markContainersNormalized(String key) {
    // A duplicate key leaves the set unchanged and does not mark the data dirty.
    if (normalizedContainers.add(key)) setDirty();
  }

  private OgreKingdomData() {
    this(Outcome.UNDECIDED, new LinkedHashSet<>(), null, false, null, null, null);
  }

  private OgreKingdomData(
      Outcome outcome,
      LinkedHashSet<UUID> participants,
      UUID decidedBy,
      boolean treatyPolicyApplied,
      @Nullable ResourceLocation kingDimension,
      @Nullable BlockPos kingPosition,
      @Nullable UUID kingId) {
    this.outcome = outcome;
    this.participants = participants;
    this.decidedBy = decidedBy;
    this.treatyPolicyApplied = treatyPolicyApplied;
    this.kingDimension = kingDimension;
    this.kingPosition = kingPosition;
    this.kingId = kingId;
  }

  /**
   * Storage is always taken from the overworld, whatever level is passed.
   */
  static OgreKingdomData get(ServerLevel level) {
    return level.getServer().overworld().getDataStorage().computeIfAbsent(
        new SavedData.Factory<>(OgreKingdomData::new, OgreKingdomData::load),
        FILE_ID);
  }

  Outcome outcome() {
    return outcome;
  }

  Set<UUID> participants() {
    // Returns an immutable, unordered copy, so callers can iterate while reconciliation adds
    // participants to the live set.
    return Set.copyOf(participants);
  }

  boolean isParticipant(UUID playerId) {
    return participants.contains(playerId);
  }

  void addParticipant(UUID playerId) {
    if (participants.add(playerId)) {
      setDirty();
    }
  }

  /**
   * The player is recorded as a participant even when the outcome is already past assault and
   * false is returned.
   */
  boolean assault(UUID playerId) {
    addParticipant(playerId);
    if (outcome != Outcome.UNDECIDED && outcome != Outcome.CHALLENGE) {
      return false;
    }
    outcome = Outcome.ASSAULTED;
    decidedBy = playerId;
    setDirty();
    return true;
  }

  boolean chooseTreaty(UUID playerId) {
    return transitionFromUndecided(Outcome.TREATY, playerId);
  }

  boolean chooseChallenge(UUID playerId) {
    return transitionFromUndecided(Outcome.CHALLENGE, playerId);
  }

  /**
   * The blame goes to the killer, then the decider, then the earliest-added participant. An
   * existing decider is kept even when someone else lands the kill.
   */
  boolean markUsurped(UUID playerId) {
    if (outcome != Outcome.CHALLENGE && outcome != Outcome.ASSAULTED) return false;
    UUID responsible = playerId != null ? playerId : decidedBy != null ? decidedBy
        : participants.stream().findFirst().orElse(null);
    if (responsible == null) return false;
    addParticipant(responsible);
    outcome = Outcome.USURPED;
    if (decidedBy == null) decidedBy = responsible;
    setDirty();
    return true;
  }

  /**
   * The participant is added before the state check, so a losing second choice still registers the
   * player.
   */
  private boolean transitionFromUndecided(Outcome next, UUID playerId) {
    addParticipant(playerId);
    if (outcome != Outcome.UNDECIDED) return false;
    outcome = next;
    decidedBy = playerId;
    setDirty();
    return true;
  }

  boolean terminal() {
    return outcome == Outcome.TREATY || outcome == Outcome.USURPED;
  }

  boolean treatyPolicyApplied() {
    return treatyPolicyApplied;
  }

  void markTreatyPolicyApplied() {
    if (!treatyPolicyApplied) {
      treatyPolicyApplied = true;
      setDirty();
    }
  }

  /**
   * Returns without dirtying when id, dimension and position all match; otherwise all three are
   * replaced together.
   */
  void rememberKing(Entity king) {
    ResourceLocation dimension = king.level().dimension().location();
    BlockPos position = king.blockPosition().immutable();
    if (king.getUUID().equals(kingId) && dimension.equals(kingDimension)
        && position.equals(kingPosition)) return;
    kingId = king.getUUID();
    kingDimension = dimension;
    kingPosition = position;
    setDirty();
  }

  @Nullable QuestTarget kingTarget() {
    return kingDimension != null && kingPosition != null
        ? new QuestTarget(
            kingDimension, kingPosition.getX(), kingPosition.getY(), kingPosition.getZ())
        : null;
  }

  @Nullable UUID kingId() { return kingId; }

  /**
   * King dimension and position are written only as a pair, while the id is written on its own.
   */
  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    tag.putString(OUTCOME, outcome.name());
    ListTag savedParticipants = new ListTag();
    participants.forEach(playerId -> savedParticipants.add(NbtUtils.createUUID(playerId)));
    tag.put(PARTICIPANTS, savedParticipants);
    if (decidedBy != null) {
      tag.putUUID(DECIDED_BY, decidedBy);
    }
    tag.putBoolean(TREATY_POLICY_APPLIED, treatyPolicyApplied);
    if (kingDimension != null && kingPosition != null) {
      tag.putString(KING_DIMENSION, kingDimension.toString());
      tag.putLong(KING_POSITION, kingPosition.asLong());
    }
    if (kingId != null) tag.putUUID(KING_ID, kingId);
    ListTag containers = new ListTag();
    normalizedContainers.forEach(key -> containers.add(StringTag.valueOf(key)));
    tag.put("normalized_containers", containers);
    return tag;
  }

  private static OgreKingdomData load(CompoundTag tag, HolderLookup.Provider registries) {
    Outcome loadedOutcome;
    try {
      // A missing or unknown name makes valueOf throw, which falls back to UNDECIDED.
      loadedOutcome = Outcome.valueOf(tag.getString(OUTCOME));
    } catch (IllegalArgumentException ignored) {
      loadedOutcome = Outcome.UNDECIDED;
    }
    LinkedHashSet<UUID> participants = new LinkedHashSet<>();
    // Read with the int-array element type that NbtUtils.createUUID writes in save.
    for (Tag saved : tag.getList(PARTICIPANTS, Tag.TAG_INT_ARRAY)) {
      participants.add(NbtUtils.loadUUID(saved));
    }
    UUID decidedBy = tag.hasUUID(DECIDED_BY) ? tag.getUUID(DECIDED_BY) : null;
    // This field is not guarded by contains like the position is; kingTarget needs both dimension
    // and position to be non-null.
    ResourceLocation kingDimension = ResourceLocation.tryParse(tag.getString(KING_DIMENSION));
    BlockPos kingPosition = tag.contains(KING_POSITION)
        ? BlockPos.of(tag.getLong(KING_POSITION)) : null;
    UUID kingId = tag.hasUUID(KING_ID) ? tag.getUUID(KING_ID) : null;
    OgreKingdomData data = new OgreKingdomData(
        loadedOutcome, participants, decidedBy, tag.getBoolean(TREATY_POLICY_APPLIED),
        kingDimension, kingPosition, kingId);
    for (Tag value : tag.getList("normalized_containers", Tag.TAG_STRING)) {
      data.normalizedContainers.add(value.getAsString());
    }
    return data;
  }

  enum Outcome { UNDECIDED, ASSAULTED, TREATY, CHALLENGE, USURPED }
}
