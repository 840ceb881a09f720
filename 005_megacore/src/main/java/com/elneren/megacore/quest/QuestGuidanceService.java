/*
 * Keeps, for each player, up to four guidance intents for the tracked quest: a baseline route
 * marker from quest sync, a targeting intent, block guidance and portal guidance. It merges them
 * into one QuestGuidancePayload and sends it to that player only when the merged content changes.
 * Mutators edit the player's OwnerState and call changed(), which marks it dirty and publishes at
 * once unless a batch is open. The quest-sync and target-intent begin/end pairs raise and lower
 * batchDepth, and only the outermost end publishes. The end methods throw when no batch is open,
 * so each begin needs a matching end.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.network.QuestSyncPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Keeps per-player quest guidance intents and publishes the resolved snapshot. */
public final class QuestGuidanceService {
	/**
	 * Fixed marker id of the baseline route target; merging drops the baseline marker when a block
	 * target already uses this id.
	 */
	private static final String BASELINE_MARKER_ID = "authored_route";
	/**
	 * Keyed by player UUID, filled lazily by state() and emptied only by forget() or reset(); it
	 * is a plain HashMap with no synchronization.
	 */
	private static final Map<UUID, OwnerState> STATES = new HashMap<>();
	/**
	 * Gives each new OwnerState the next epoch, starting at 1, so a state recreated after forget()
	 * stamps its snapshots with a different epoch.
	 */
	private static final AtomicLong NEXT_EPOCH = new AtomicLong(1L);

	private QuestGuidanceService() {
	}

	/**
	 * Opens a sync batch and must be paired with endQuestSync. A changed quest always rebuilds the
	 * baseline, even when it is null, which clears it.
	 */
	static void beginQuestSync(
		final ServerPlayer player,
		final @Nullable ResourceLocation trackedQuest,
		final @Nullable QuestSyncPayload.Marker baseline
	) {
		final OwnerState state = state(player);
		state.batchDepth++;
		// A null quest maps to "", the value OwnerState starts with and the value resolvedContent
		// treats as no tracked quest.
		final String nextQuestId = trackedQuest == null ? "" : trackedQuest.toString();
		// A null baseline for the same tracked quest keeps the current baseline
		// and intents untouched.
		if (!state.trackedQuestId.equals(nextQuestId) || baseline != null) {
			updateQuestSyncBaseline(state, trackedQuest, baseline);
		}
	}

	/**
	 * For use between beginQuestSync and endQuestSync only; it throws when no batch is open, so it
	 * never publishes by itself.
	 */
	static void updateQuestSyncBaseline(
		final ServerPlayer player,
		final @Nullable ResourceLocation trackedQuest,
		final @Nullable QuestSyncPayload.Marker baseline
	) {
		final OwnerState state = state(player);
		if (state.batchDepth <= 0) {
			throw new IllegalStateException("Quest guidance sync batch is not active");
		}
		updateQuestSyncBaseline(state, trackedQuest, baseline);
	}

	/**
	 * A quest switch drops targeting, block and portal intents, which belonged to the old quest.
	 * The baseline is always recomputed, so a null marker or null quest clears it; the caller's
	 * batch end does the publishing.
	 */
	private static void updateQuestSyncBaseline(
		final OwnerState state,
		final @Nullable ResourceLocation trackedQuest,
		final @Nullable QuestSyncPayload.Marker baseline
	) {
		final String nextQuestId = trackedQuest == null ? "" : trackedQuest.toString();
		if (!state.trackedQuestId.equals(nextQuestId)) {
			state.trackedQuestId = nextQuestId;
			state.targetingIntent = null;
			state.blockIntent = null;
			state.portalIntent = null;
		}
		// Example: marker m with quest q gives a BLOCK intent for q whose only target is a ROUTE
		// target with id authored_route.
		state.baselineIntent = baseline == null || trackedQuest == null
			? null
			: blockIntent(nextQuestId, List.of(routeTarget(baseline)));
		state.dirty = true;
	}

	/**
	 * Resolves and records the snapshot now, bumping the revision on a content change, but sends
	 * nothing. Because dirty is cleared, a following endQuestSync resends only if something else
	 * changes.
	 */
	public static QuestGuidancePayload snapshotForQuestSync(final ServerPlayer player) {
		return recordResolved(state(player));
	}

	/**
	 * Example: two nested begins leave depth 2; the first end drops it to 1 without sending, and
	 * the second reaches 0 and publishes if dirty.
	 */
	static void endQuestSync(final ServerPlayer player) {
		final OwnerState state = state(player);
		if (state.batchDepth <= 0) {
			throw new IllegalStateException("Quest guidance sync batch is not active");
		}
		state.batchDepth -= 1;
		if (state.batchDepth == 0 && state.dirty) {
			publishResolved(player, state);
		}
	}

	/**
	 * The three targeting wrappers differ only in mode and in which target list is filled; the
	 * targeting slot holds one intent, so each call replaces the last.
	 */
	public static void publishEntityIntent(
		final ServerPlayer player,
		final ResourceLocation questId,
		final List<QuestGuidancePayload.EntityTarget> targets
	) {
		publishTargetingIntent(
			player,
			questId,
			QuestGuidancePayload.Mode.ENTITY,
			targets,
			List.of()
		);
	}

	public static void publishLastKnownIntent(
		final ServerPlayer player,
		final ResourceLocation questId,
		final List<QuestGuidancePayload.EntityTarget> targets
	) {
		publishTargetingIntent(
			player,
			questId,
			QuestGuidancePayload.Mode.LAST_KNOWN,
			targets,
			List.of()
		);
	}

	public static void publishTargetingBlockIntent(
		final ServerPlayer player,
		final ResourceLocation questId,
		final QuestGuidancePayload.BlockTarget target
	) {
		publishTargetingIntent(
			player,
			questId,
			QuestGuidancePayload.Mode.BLOCK,
			List.of(),
			List.of(target)
		);
	}

	/**
	 * Returns early when the slot is already empty, so clearing twice sends nothing.
	 */
	public static void clearTargetingIntent(final ServerPlayer player) {
		final OwnerState state = state(player);
		if (state.targetingIntent == null) {
			return;
		}
		state.targetingIntent = null;
		changed(player, state);
	}

	/**
	 * Portal-only target lists go to the portal slot and skip the provider-ownership check; any
	 * other list goes to the block slot.
	 */
	static void publishBlockIntent(
		final ServerPlayer player,
		final ResourceLocation questId,
		final List<QuestGuidancePayload.BlockTarget> targets
	) {
		// Block guidance is kept only while the source is the live tracked
		// quest and there is something to show; otherwise this quest's block
		// guidance is cleared.
		final OwnerState state = stateForTrackedQuest(player, questId);
		// State is also null when the quest is tracked but a SEMANTIC objective forbids producer
		// intents; only block guidance of this same quest is cleared then.
		if (state == null || targets.isEmpty()) {
			clearBlockIntent(player, questId);
			return;
		}
		final QuestGuidancePayload intent = blockIntent(questId.toString(), targets);
		if (!isPortalOnlyIntent(intent) && !acceptsObjectivePublication(player, questId)) {
			return;
		}
		if (isPortalOnlyIntent(intent)) {
			state.portalIntent = intent;
		} else {
			state.blockIntent = intent;
		}
		changed(player, state);
	}

	static void publishPortalWaiting(final ServerPlayer player, final ResourceLocation questId) {
		final OwnerState state = stateForTrackedQuest(player, questId);
		if (state == null) {
			return;
		}
		// A NONE-mode payload for this quest. resolvedContent returns a portal intent by quest id
		// without checking its mode, so this empties the shown guidance while waiting.
		state.portalIntent = QuestGuidancePayload.none(0L, 0L, questId.toString());
		changed(player, state);
	}

	static void clearPortalIntent(final ServerPlayer player) {
		final OwnerState state = state(player);
		if (state.portalIntent == null) {
			return;
		}
		state.portalIntent = null;
		changed(player, state);
	}

	static void clearBlockIntent(final ServerPlayer player) {
		final OwnerState state = state(player);
		if (state.blockIntent == null) {
			return;
		}
		state.blockIntent = null;
		changed(player, state);
	}

	/**
	 * Leaves block guidance that belongs to a different quest untouched.
	 */
	static void clearBlockIntent(final ServerPlayer player, final ResourceLocation questId) {
		final OwnerState state = state(player);
		if (state.blockIntent == null || !state.blockIntent.questId().equals(questId.toString())) {
			return;
		}
		state.blockIntent = null;
		changed(player, state);
	}

	/**
	 * The all-null check keeps a repeated clear from publishing again.
	 */
	static void clearAllIntents(final ServerPlayer player) {
		final OwnerState state = state(player);
		if (
			state.baselineIntent == null
				&& state.targetingIntent == null
				&& state.blockIntent == null
				&& state.portalIntent == null
		) {
			return;
		}
		state.baselineIntent = null;
		state.targetingIntent = null;
		state.blockIntent = null;
		state.portalIntent = null;
		changed(player, state);
	}

	/**
	 * matches() ignores NONE-mode intents, so a NONE baseline stays in place.
	 */
	static void clearBaselineIntent(final ServerPlayer player, final ResourceLocation questId) {
		final OwnerState state = state(player);
		if (!matches(state.baselineIntent, questId.toString())) {
			return;
		}
		state.baselineIntent = null;
		changed(player, state);
	}

	/** Clears the block guidance unless it targets only portals. */
	static void clearNonPortalBlockIntent(final ServerPlayer player) {
		final OwnerState state = state(player);
		if (isPortalOnlyIntent(state.blockIntent)) {
			return;
		}
		if (state.blockIntent == null) {
			return;
		}
		state.blockIntent = null;
		changed(player, state);
	}

	/**
	 * The isEmpty check is needed because allMatch on an empty stream is true; an intent with no
	 * block targets is not portal-only.
	 */
	static boolean isPortalOnlyIntent(final @Nullable QuestGuidancePayload intent) {
		return intent != null
			&& !intent.blockTargets().isEmpty()
			&& intent.blockTargets().stream()
				.allMatch(target -> target.kind() == QuestGuidancePayload.BlockKind.PORTAL);
	}

	/** Clears every owner from a quest that is no longer this player's tracked quest. */
	static void reconcileTrackedQuest(final ServerPlayer player) {
		final OwnerState state = state(player);
		// A tracked quest that is not ACTIVE reads as null here, so its id becomes "" and every
		// intent is dropped.
		final ResourceLocation tracked = activeTrackedQuest(player);
		final String trackedId = tracked == null ? "" : tracked.toString();
		boolean changed = false;
		if (!state.trackedQuestId.equals(trackedId)) {
			state.trackedQuestId = trackedId;
			state.baselineIntent = null;
			state.targetingIntent = null;
			state.blockIntent = null;
			state.portalIntent = null;
			changed = true;
		} else if (state.blockIntent != null && !state.blockIntent.questId().equals(trackedId)) {
			state.blockIntent = null;
			changed = true;
		}
		if (changed) {
			changed(player, state);
		}
	}

	/**
	 * Clears the targeting, block and portal intents after a dimension change
	 * and marks the state dirty. The baseline intent is kept.
	 */
	static void prepareDimensionResync(final ServerPlayer player) {
		// Sends nothing itself; the dirty flag makes the next batch end or change publish the
		// emptied slices.
		final OwnerState state = state(player);
		state.targetingIntent = null;
		state.blockIntent = null;
		state.portalIntent = null;
		state.dirty = true;
	}

	/**
	 * Opens a batch and records the tracked quest and the targeting and block slots; baseline and
	 * portal are not captured. Pair with endTargetIntentUpdate.
	 */
	static TargetIntentCheckpoint beginTargetIntentUpdate(final ServerPlayer player) {
		final OwnerState state = state(player);
		state.batchDepth++;
		return new TargetIntentCheckpoint(
			state.trackedQuestId,
			state.targetingIntent,
			state.blockIntent
		);
	}

	/**
	 * Open a player-scoped provider-refresh transaction and empty the
	 * provider-owned slices only after their prior values have been captured.
	 * The baseline remains intact.
	 */
	static TargetIntentCheckpoint beginProviderTargetIntentUpdate(final ServerPlayer player) {
		final OwnerState state = state(player);
		// The checkpoint is taken before the slots are emptied, so a rollback can restore the
		// prior values.
		final TargetIntentCheckpoint checkpoint = beginTargetIntentUpdate(player);
		final TargetIntentCheckpoint working = providerRefreshWorkingIntents(checkpoint);
		state.targetingIntent = working.targetingIntent();
		state.blockIntent = working.blockIntent();
		state.dirty = true;
		return checkpoint;
	}

	/**
	 * Keeps the quest id and nulls both slots, giving the empty starting point a provider refresh
	 * fills in.
	 */
	static TargetIntentCheckpoint providerRefreshWorkingIntents(
		final TargetIntentCheckpoint checkpoint
	) {
		return new TargetIntentCheckpoint(
			checkpoint.trackedQuestId(),
			null,
			null
		);
	}

	/**
	 * With commit false, the captured slots are restored, but only if the tracked quest is
	 * unchanged; otherwise the old quest's intents would land in the new quest's state. It then
	 * closes the batch and publishes at depth 0 if dirty.
	 */
	static void endTargetIntentUpdate(
		final ServerPlayer player,
		final TargetIntentCheckpoint checkpoint,
		final boolean commit
	) {
		final OwnerState state = state(player);
		if (state.batchDepth <= 0) {
			throw new IllegalStateException("Quest target intent update is not active");
		}
		if (!commit && state.trackedQuestId.equals(checkpoint.trackedQuestId())) {
			state.targetingIntent = checkpoint.targetingIntent();
			state.blockIntent = checkpoint.blockIntent();
			state.dirty = true;
		}
		state.batchDepth -= 1;
		if (state.batchDepth == 0 && state.dirty) {
			publishResolved(player, state);
		}
	}

	/**
	 * Rolls back inside a still-open batch without closing it. It does nothing if the tracked
	 * quest has changed since the checkpoint.
	 */
	static void restoreTargetIntentCheckpoint(
		final ServerPlayer player,
		final TargetIntentCheckpoint checkpoint
	) {
		final OwnerState state = state(player);
		if (state.batchDepth <= 0) {
			throw new IllegalStateException("Quest target intent update is not active");
		}
		if (!state.trackedQuestId.equals(checkpoint.trackedQuestId())) {
			return;
		}
		state.targetingIntent = checkpoint.targetingIntent();
		state.blockIntent = checkpoint.blockIntent();
		state.dirty = true;
	}

	/** True when the tracked quest and target intents still equal the checkpoint. */
	static boolean targetIntentsMatchCheckpoint(
		final ServerPlayer player,
		final TargetIntentCheckpoint checkpoint
	) {
		final OwnerState state = state(player);
		return state.trackedQuestId.equals(checkpoint.trackedQuestId())
			&& Objects.equals(state.targetingIntent, checkpoint.targetingIntent())
			&& Objects.equals(state.blockIntent, checkpoint.blockIntent());
	}

	/**
	 * Reports whether a producer published targeting, block or portal guidance
	 * for this tracked quest. Baseline guidance is not counted.
	 */
	static boolean hasProducerTargetIntent(
		final ServerPlayer player,
		final ResourceLocation questId
	) {
		final OwnerState state = state(player);
		final String expected = questId.toString();
		return state.trackedQuestId.equals(expected) && (
			matches(state.targetingIntent, expected)
				|| matches(state.blockIntent, expected)
				|| matches(state.portalIntent, expected)
		);
	}

	/**
	 * A checkpoint has no portal slot, so only targeting and block intents count here.
	 */
	static boolean hasProducerTargetIntent(
		final TargetIntentCheckpoint checkpoint,
		final ResourceLocation questId
	) {
		final String expected = questId.toString();
		return checkpoint.trackedQuestId().equals(expected)
			&& (
				matches(checkpoint.targetingIntent(), expected)
					|| matches(checkpoint.blockIntent(), expected)
			);
	}

	/**
	 * The next access makes a fresh state with a new epoch and an empty revision-0 snapshot.
	 */
	static void forget(final UUID playerId) {
		STATES.remove(playerId);
	}

	static void reset() {
		STATES.clear();
	}

	/**
	 * Runs the merge without portal guidance, so its portal priority cannot affect the result.
	 */
	static QuestGuidancePayload resolveForTesting(
		final String trackedQuestId,
		final @Nullable QuestGuidancePayload baseline,
		final @Nullable QuestGuidancePayload targeting,
		final @Nullable QuestGuidancePayload blocks
	) {
		return resolvedContent(trackedQuestId, baseline, targeting, blocks);
	}

	private static void publishTargetingIntent(
		final ServerPlayer player,
		final ResourceLocation questId,
		final QuestGuidancePayload.Mode mode,
		final List<QuestGuidancePayload.EntityTarget> entities,
		final List<QuestGuidancePayload.BlockTarget> blocks
	) {
		// Null means the quest is not the active tracked quest or may not publish now; the call is
		// then ignored.
		final OwnerState state = stateForTrackedQuest(player, questId);
		if (state == null) {
			return;
		}
		if (!acceptsObjectivePublication(player, questId)) {
			return;
		}
		// Epoch and revision stay 0 here; recordResolved stamps them on the merged snapshot.
		state.targetingIntent = new QuestGuidancePayload(
			0L,
			0L,
			mode,
			questId.toString(),
			entities,
			blocks
		);
		changed(player, state);
	}

	/**
	 * A PROVIDER quest at its objective stage accepts only publications owned
	 * by this player's provider refresh. Other known quests are accepted;
	 * unknown quests are rejected.
	 */
	private static boolean acceptsObjectivePublication(
		final ServerPlayer player,
		final ResourceLocation questId
	) {
		// Quests absent from the repository are always rejected.
		final QuestDefinition definition = QuestRepository.get(questId).orElse(null);
		if (definition == null) {
			return false;
		}
		// Only a PROVIDER-kind quest at its OBJECTIVE stage restricts who may publish.
		final boolean providerObjective = definition.worldTarget().kind()
			== QuestWorldTargetDefinition.Kind.PROVIDER
			&& QuestService.currentStage(player, definition)
				== QuestStagePolicy.Stage.OBJECTIVE;
		final boolean owned = QuestTargetingService.ownsProviderPublication(player, questId);
		if (allowsObjectivePublication(providerObjective, owned)) {
			return true;
		}

		final OwnerState state = state(player);
		final long now = player.serverLevel().getGameTime();
		// Log a rejection at most once per quest every 600 ticks.
		if (!questId.toString().equals(state.rejectedQuest) || now - state.lastRejectedAt >= 600L) {
			state.rejectedQuest = questId.toString();
			state.lastRejectedAt = now;
			MegaCore.LOGGER.warn(
				"Rejected competing quest guidance publisher: player={} quest={} "
					+ "reason=outside_registered_provider",
				player.getScoreboardName(),
				questId
			);
		}
		return false;
	}

	/**
	 * Rejects only when providerObjective is true and insideOwnerRefresh is false; the other three
	 * combinations are allowed.
	 */
	static boolean allowsObjectivePublication(
		final boolean providerObjective,
		final boolean insideOwnerRefresh
	) {
		return !providerObjective || insideOwnerRefresh;
	}

	private static @Nullable OwnerState stateForTrackedQuest(
		final ServerPlayer player,
		final ResourceLocation questId
	) {
		final ResourceLocation tracked = activeTrackedQuest(player);
		// Comparing with equals on a possibly null tracked value makes "no active quest" reject
		// every quest id.
		if (!questId.equals(tracked)) {
			return null;
		}
		// At the objective stage a semantic quest may not publish producer
		// intents; the current guidance is left as it is.
		final QuestDefinition definition = QuestRepository.get(questId).orElse(null);
		if (
			definition != null
				&& !allowsProducerIntent(definition, QuestService.currentStage(player, definition))
		) {
			return null;
		}
		final OwnerState state = state(player);
		// Adopting a new quest here also drops the baseline, unlike updateQuestSyncBaseline, which
		// rebuilds it from its argument.
		if (!state.trackedQuestId.equals(questId.toString())) {
			state.trackedQuestId = questId.toString();
			state.baselineIntent = null;
			state.targetingIntent = null;
			state.blockIntent = null;
			state.portalIntent = null;
		}
		return state;
	}

	/** Producer intents are allowed except for a SEMANTIC quest at its objective stage. */
	static boolean allowsProducerIntent(
		final QuestDefinition definition,
		final QuestStagePolicy.Stage stage
	) {
		// Only the SEMANTIC plus OBJECTIVE combination is refused.
		return stage != QuestStagePolicy.Stage.OBJECTIVE
			|| definition.worldTarget().kind() != QuestWorldTargetDefinition.Kind.SEMANTIC;
	}

	private static @Nullable ResourceLocation activeTrackedQuest(final ServerPlayer player) {
		final ResourceLocation tracked = QuestProgress.trackedQuestId(player);
		// A tracked quest counts only while its status is ACTIVE.
		return tracked == null || QuestProgress.status(player, tracked) != QuestStatus.ACTIVE
			? null
			: tracked;
	}

	private static QuestGuidancePayload blockIntent(
		final String questId,
		final List<QuestGuidancePayload.BlockTarget> targets
	) {
		// Epoch and revision 0 are placeholders; recordResolved replaces them on the stored
		// snapshot.
		return new QuestGuidancePayload(
			0L,
			0L,
			QuestGuidancePayload.Mode.BLOCK,
			questId,
			List.of(),
			targets
		);
	}

	private static QuestGuidancePayload.BlockTarget routeTarget(
		final QuestSyncPayload.Marker marker
	) {
		// Copies the marker's position, presentation position, colour, name, turn-in and arrival
		// settings into a ROUTE target under the fixed baseline id.
		return new QuestGuidancePayload.BlockTarget(
			BASELINE_MARKER_ID,
			QuestGuidancePayload.BlockKind.ROUTE,
			marker.dimension(),
			marker.x(),
			marker.y(),
			marker.z(),
			marker.presentationX(),
			marker.presentationY(),
			marker.presentationZ(),
			false,
			false,
			"",
			marker.accentColor(),
			marker.name(),
			"",
			"",
			marker.turnIn(),
			marker.hideAtArrival(),
			marker.arrivalRadiusBlocks()
		);
	}

	private static void changed(final ServerPlayer player, final OwnerState state) {
		state.dirty = true;
		// Inside a batch the change waits for the outermost end.
		if (state.batchDepth == 0) {
			publishResolved(player, state);
		}
	}

	private static void publishResolved(final ServerPlayer player, final OwnerState state) {
		final long previousRevision = state.lastSnapshot.revision();
		final QuestGuidancePayload snapshot = recordResolved(state);
		// The revision moves only when the content changed, so an unchanged result sends no
		// packet.
		if (snapshot.revision() != previousRevision) {
			PacketDistributor.sendToPlayer(player, snapshot);
		}
	}

	private static QuestGuidancePayload recordResolved(final OwnerState state) {
		final QuestGuidancePayload resolved = resolvedContent(
			state.trackedQuestId,
			state.baselineIntent,
			state.targetingIntent,
			state.blockIntent,
			state.portalIntent
		);
		// Example: last revision 3 and different content gives a stored snapshot with revision 4
		// and this state's epoch; equal content keeps revision 3.
		if (!resolved.sameContent(state.lastSnapshot)) {
			state.lastSnapshot = resolved.withEpochAndRevision(
				state.epoch,
				state.lastSnapshot.revision() + 1L
			);
		}
		// Cleared on every resolve, so an end call right after a snapshot publishes nothing.
		state.dirty = false;
		return state.lastSnapshot;
	}

	private static QuestGuidancePayload resolvedContent(
		final String trackedQuestId,
		final @Nullable QuestGuidancePayload baseline,
		final @Nullable QuestGuidancePayload targeting,
		final @Nullable QuestGuidancePayload blocks
	) {
		return resolvedContent(trackedQuestId, baseline, targeting, blocks, null);
	}

	/**
	 * Priority order: a blank quest id gives an empty result; then a portal intent for the quest;
	 * then block guidance with baseline markers appended; then targeting; then the baseline;
	 * otherwise NONE for the quest.
	 */
	static QuestGuidancePayload resolvedContent(
		final String trackedQuestId,
		final QuestGuidancePayload baseline,
		final QuestGuidancePayload targeting,
		final QuestGuidancePayload blocks,
		final QuestGuidancePayload portal
	) {
		if (trackedQuestId == null || trackedQuestId.isBlank()) {
			return QuestGuidancePayload.none(0L, 0L, "");
		}
		if (portal != null && trackedQuestId.equals(portal.questId())) {
			// withRevision(0L) normalizes the revision so the content comparison in recordResolved
			// decides whether anything changed.
			return portal.withRevision(0L);
		}
		if (matches(blocks, trackedQuestId)) {
			if (matches(baseline, trackedQuestId)) {
				final List<QuestGuidancePayload.BlockTarget> combined =
					new ArrayList<>(blocks.blockTargets());
				for (final QuestGuidancePayload.BlockTarget target : baseline.blockTargets()) {
					final boolean duplicate = combined.stream().anyMatch(
						existing -> existing.markerId().equals(target.markerId())
					);
					// Baseline markers are added after block targets, skipping ids already
					// present, up to 32 in total. Example: 31 block targets plus the route marker
					// give 32; with 32 block targets the marker is dropped.
					if (!duplicate && combined.size() < 32) {
						combined.add(target);
					}
				}
				return blockIntent(trackedQuestId, combined);
			}
			return blocks.withRevision(0L);
		}
		if (matches(targeting, trackedQuestId)) {
			return targeting.withRevision(0L);
		}
		if (matches(baseline, trackedQuestId)) {
			return baseline.withRevision(0L);
		}
		return QuestGuidancePayload.none(0L, 0L, trackedQuestId);
	}

	private static boolean matches(
		final @Nullable QuestGuidancePayload intent,
		final String trackedQuestId
	) {
		// An intent counts only if it is present, not NONE mode, and for this exact quest id.
		return intent != null
			&& intent.mode() != QuestGuidancePayload.Mode.NONE
			&& trackedQuestId.equals(intent.questId());
	}

	private static OwnerState state(final ServerPlayer player) {
		return STATES.computeIfAbsent(player.getUUID(), ignored -> new OwnerState());
	}

	private static final class OwnerState {
		private String trackedQuestId = "";
		private @Nullable QuestGuidancePayload baselineIntent;
		private @Nullable QuestGuidancePayload targetingIntent;
		private @Nullable QuestGuidancePayload blockIntent;
		private @Nullable QuestGuidancePayload portalIntent;
		/**
		 * Taken once per state from the shared counter.
		 */
		private final long epoch = NEXT_EPOCH.getAndIncrement();
		private QuestGuidancePayload lastSnapshot = QuestGuidancePayload.none(epoch, 0L, "");
		/**
		 * Number of open batches; publishing is deferred while this is above 0.
		 */
		private int batchDepth;
		/**
		 * Set by every mutation and cleared by recordResolved; batch ends publish only when it is
		 * set.
		 */
		private boolean dirty;
		/**
		 * Quest id and game time of the last logged rejection, used to throttle the warning.
		 */
		private String rejectedQuest = "";
		private long lastRejectedAt;
	}

	/**
	 * Captures just the slices a target-intent update may roll back, tied to the quest they were
	 * taken for.
	 */
	record TargetIntentCheckpoint(
		String trackedQuestId,
		@Nullable QuestGuidancePayload targetingIntent,
		@Nullable QuestGuidancePayload blockIntent
	) {
	}
}
