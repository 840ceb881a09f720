/*
 * Links location notes and site visits to per-landmark exploration quests with ids of the form
 * megabic:discover_<path>. register installs a target provider for each quest, which defers to
 * side-boss guidance and otherwise points at the site's primary anchor. read runs when a note is
 * used: it checks the note, site and quest, sends the story, activates the quest, teaches fast
 * travel and then calls reconcileVisited. acceptVisited activates a still-locked quest for a site
 * the player has already visited, and reconcileVisited then fires that site's visit step.
 */
package com.elneren.megabic.illager;

import com.elneren.megabic.ccc.CccContent;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;
import com.elneren.megacore.quest.api.QuestWorldTargetProviderRegistry;
import com.elneren.megacore.travel.FastTravelService;
import com.elneren.megacore.travel.FastTravelWorldData;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class IllagerExplorationQuests {
	/**
	 * Passed as the activation trigger when a note activates its quest.
	 */
	public static final ResourceLocation READ_TRIGGER = ResourceLocation.parse("megabic:read_location_note");
	/**
	 * Passed as the activation trigger when a recorded visit activates a locked quest.
	 */
	public static final ResourceLocation VISIT_TRIGGER = ResourceLocation.parse("megabic:visited_side_location");
	private static final ResourceLocation ICON = ResourceLocation.parse(
			"megabic:textures/item/castle_coordinate_note.png");

	private IllagerExplorationQuests() {}

	/**
	 * For example, entry path "tower" gives megabic:discover_tower.
	 */
	public static ResourceLocation questId(IllagerLandmarks.Entry entry) {
		return ResourceLocation.parse("megabic:discover_" + entry.path());
	}

	public static ResourceLocation visitTrigger(IllagerLandmarks.Entry entry) {
		SideBossCatalog.Boss boss = SideBossCatalog.forSite(entry.path());
		// Sites with a side boss finish through the boss's defeated trigger, and all others use
		// megabic:visited_<path>.
		return boss == null ? ResourceLocation.parse("megabic:visited_" + entry.path()) : boss.defeatedTrigger();
	}

	public static String storyKey(IllagerLandmarks.Entry entry) {
		return "quest.megabic.exploration." + entry.path() + ".story";
	}

	public static Optional<IllagerLandmarks.Entry> entry(ItemStack stack) {
		if (!(stack.getItem() instanceof LocationCoordinateNoteItem)) {
			return Optional.empty();
		}
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (data == null) {
			return Optional.empty();
		}
		CompoundTag tag = data.copyTag();
		// Only notes whose stored dimension equals the overworld id are accepted. A missing,
		// unparseable or unknown location also yields empty.
		if (!Level.OVERWORLD.location().toString().equals(tag.getString("dimension"))) {
			return Optional.empty();
		}
		ResourceLocation id = ResourceLocation.tryParse(tag.getString("location"));
		return id == null ? Optional.empty() : IllagerLandmarks.find(id);
	}

	public static void register() {
		for (IllagerLandmarks.Entry entry : IllagerLandmarks.ENTRIES) {
			QuestWorldTargetProviderRegistry.register(questId(entry), (player, quest) -> {
				SideBossCatalog.Boss boss = SideBossCatalog.forSite(entry.path());
				// Side-boss guidance takes precedence whenever it reports handling the quest.
				if (boss != null && SideBossContent.guide(player, quest, boss)) {
					return QuestWorldTargetProvider.Result.RESOLVED;
				}
				Optional<AuthoredLocationRecord> record = AuthoredLocationAuthority
						.record(player.getServer(), LocationKey.worldSingleton(entry.id()))
						.filter(candidate -> candidate.lifecycle() == LocationLifecycle.PREPARING
								|| candidate.lifecycle() == LocationLifecycle.COMMITTED);
				// A site that is missing or in any lifecycle other than PREPARING or COMMITTED
				// invalidates the target.
				if (record.isEmpty()) {
					return QuestWorldTargetProvider.Result.INVALIDATED;
				}
				AuthoredLocationRecord site = record.orElseThrow();
				BlockPos pos = site.requireAnchor(LocationAnchorRole.PRIMARY);
				QuestTarget target = new QuestTarget(site.dimension(), pos.getX(), pos.getY(), pos.getZ());
				// The target is stored in quest progress before the waypoint to the same position
				// is shown.
				QuestProgress.setTarget(player, quest.id(), target);
				QuestBlockTargetService.showRouteWaypoint(player, quest.id(), target, ICON, 0xC7AE82,
						Component.translatable(entry.nameKey()));
				return QuestWorldTargetProvider.Result.RESOLVED;
			});
		}
	}

	public static void read(ServerPlayer player, ItemStack stack) {
		Optional<IllagerLandmarks.Entry> selected = entry(stack);
		if (selected.isEmpty()) {
			unavailable(player);
			return;
		}
		IllagerLandmarks.Entry entry = selected.orElseThrow();
		LocationKey key = LocationKey.worldSingleton(entry.id());
		Optional<AuthoredLocationRecord> site = AuthoredLocationAuthority.record(player.getServer(), key)
				.filter(record -> record.lifecycle() == LocationLifecycle.PREPARING
						|| record.lifecycle() == LocationLifecycle.COMMITTED);
		ResourceLocation quest = questId(entry);
		// A missing site or an unregistered quest stops here, before any story is sent.
		if (site.isEmpty() || QuestRepository.get(quest).isEmpty()) {
			unavailable(player);
			return;
		}
		// The story is sent on every valid read, including for quests that are already completed.
		player.sendSystemMessage(Component.translatable(storyKey(entry)));
		if (QuestProgress.status(player, quest) == QuestStatus.COMPLETED) {
			player.displayClientMessage(Component.translatable("item.megabic.location_coordinate_note.completed"), true);
			return;
		}
		// Activation is attempted only when the quest is not already active, and a refusal shows
		// the unavailable message.
		if (QuestProgress.status(player, quest) != QuestStatus.ACTIVE
				&& !QuestActivationAuthority.activate(player, new QuestActivationIntent.World(quest, READ_TRIGGER))) {
			unavailable(player);
			return;
		}
		// The client is re-synced only when learn returns true.
		if (FastTravelWorldData.get(player.serverLevel()).learn(player.getUUID(), key)) {
			FastTravelService.sync(player, "");
		}
		// If the player visited the site before reading the note, this fires the visit step now.
		reconcileVisited(player, entry);
	}

	static Optional<QuestActivationIntent.World> visitIntent(FastTravelWorldData visits, UUID player,
			ResourceLocation location, QuestStatus status) {
		// An intent exists only for a LOCKED quest at a site the player has a recorded visit for,
		// and only when the location maps to a quest.
		if (status != QuestStatus.LOCKED || !visits.hasVisited(player, LocationKey.worldSingleton(location))) {
			return Optional.empty();
		}
		return questForLocation(location)
				.map(quest -> new QuestActivationIntent.World(quest, VISIT_TRIGGER));
	}

	private static Optional<ResourceLocation> questForLocation(ResourceLocation location) {
		// The castle maps to its own quest before the landmark lookup is tried.
		if (location.equals(CccContent.CASTLE)) {
			return Optional.of(CccContent.QUEST);
		}
		return IllagerLandmarks.find(location).map(IllagerExplorationQuests::questId);
	}

	public static boolean acceptVisited(ServerPlayer player, ResourceLocation location) {
		ResourceLocation quest = questForLocation(location).orElse(null);
		// Returns false when the location has no quest or the quest is not registered. Otherwise
		// it returns the activation result, or false when there is no intent.
		if (quest == null || QuestRepository.get(quest).isEmpty()) {
			return false;
		}
		return visitIntent(FastTravelWorldData.get(player.serverLevel()), player.getUUID(), location,
				QuestProgress.status(player, quest))
				.map(intent -> QuestActivationAuthority.activate(player, intent)).orElse(false);
	}

	/** Activates the quest from a recorded visit and completes the visit step for an already visited site. */
	public static void reconcileVisited(ServerPlayer player, IllagerLandmarks.Entry entry) {
		// The activation result is ignored, because the steps below check the quest status
		// themselves.
		acceptVisited(player, entry.id());
		SideBossCatalog.Boss boss = SideBossCatalog.forSite(entry.path());
		if (boss != null) {
			// Boss sites are handed to SideBossContent.complete whatever the quest status.
			SideBossContent.complete(player, boss);
			return;
		}
		if (QuestProgress.status(player, questId(entry)) == QuestStatus.ACTIVE
				&& FastTravelWorldData.get(player.serverLevel())
				.hasVisited(player.getUUID(), LocationKey.worldSingleton(entry.id()))) {
			// The visit trigger fires only for an active quest at a site the player has visited.
			QuestService.onExternalTrigger(player, visitTrigger(entry));
		}
	}

	private static void unavailable(ServerPlayer player) {
		player.displayClientMessage(Component.translatable("item.megabic.location_coordinate_note.unavailable"), true);
	}
}
