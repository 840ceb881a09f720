/*
 * Unlocks bestiary entries for the world and pushes the encountered and defeated state of every
 * entry to every online player. Every tenth tick of each player, entries are unlocked by completed
 * quests or carried items through unlockedBy, or by the player seeing a tracked living entity in
 * range, while the defeat and encounter hooks mark entries directly. All progress lives in one
 * BestiaryWorldData shared by the whole server, so each new mark announces the entry to every
 * player and then resyncs everyone. sync first copies known boss victories into the defeated set,
 * then builds the payload.
 */
package com.elneren.megacore.bestiary;

import com.elneren.megacore.network.BestiarySyncPayload;
import com.elneren.megacore.notification.BossVictoryData;
import com.elneren.megacore.quest.QuestProgress;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BestiaryService {
	private static final int OBSERVATION_INTERVAL_TICKS = 10; // 0.5 second
	private static final double OBSERVATION_RADIUS = 48.0;
	/**
	 * Compared with distanceToSqr so no square root is needed: 48 * 48 = 2304, so an entity 40
	 * blocks away (1600) passes and one 50 blocks away (2500) does not.
	 */
	private static final double OBSERVATION_RADIUS_SQUARED = OBSERVATION_RADIUS * OBSERVATION_RADIUS;

	private BestiaryService() {
	}

	public static void tick(final ServerPlayer player) {
		// The modulo uses each player's own tickCount, so players are checked on their own
		// schedules; nothing runs while no entries are defined.
		if (player.tickCount % OBSERVATION_INTERVAL_TICKS != 0 || BestiaryEntryRepository.all().isEmpty()) {
			return;
		}

		var data = BestiaryWorldData.get(player.serverLevel());
		// Insertion order keeps announcements in discovery order, quest and item unlocks first,
		// then sighted entities.
		var fresh = new LinkedHashSet<BestiaryEntryDefinition>();
		var completedQuests = completedQuestIds(player);
		var carriedItems = carriedItemIds(player);
		for (var entry : BestiaryEntryRepository.all()) {
			// The encountered check skips unlockedBy for known entries, and markEncountered runs
			// last so it only marks entries whose condition passed; it returns true only the first
			// time.
			if (!data.encountered(entry.id())
					&& entry.unlockedBy(completedQuests, carriedItems)
					&& data.markEncountered(entry.id())) {
				fresh.add(entry);
			}
		}

		// The box is a coarse first filter reaching 48 blocks sideways and 32 up or down; the
		// predicate then applies the exact 48-block sphere around the player.
		var observationBox = player.getBoundingBox().inflate(OBSERVATION_RADIUS, 32.0, OBSERVATION_RADIUS);
		// The conditions short-circuit, so the line-of-sight test runs only for living, tracked
		// entities already inside the sphere.
		var entities = player.serverLevel().getEntitiesOfClass(
				LivingEntity.class,
				observationBox,
				entity -> entity != player
						&& entity.isAlive()
						&& player.distanceToSqr(entity) <= OBSERVATION_RADIUS_SQUARED
						&& BestiaryEntryRepository.isTracked(entity)
						&& player.hasLineOfSight(entity));
		for (var entity : entities) {
			BestiaryEntryRepository.encounter(entity).ifPresent(entry -> {
				// Several visible entities of one entry add it only once, because markEncountered
				// returns false after the first.
				if (data.markEncountered(entry.id())) {
					fresh.add(entry);
				}
			});
		}

		// Nothing is sent unless something was newly marked; then one syncAll covers all the fresh
		// entries together.
		if (!fresh.isEmpty()) {
			fresh.forEach(entry -> notifyUnlocked(player.getServer(), entry));
			syncAll(player.getServer());
		}
	}

	/**
	 * The player only supplies the level; entries ranked exactly "boss" are skipped here, while
	 * recordConfirmedDefeat records them without that filter.
	 */
	public static void recordDefeat(final ServerPlayer player, final LivingEntity entity) {
		var entry = BestiaryEntryRepository.defeat(entity).orElse(null);
		if (entry != null && !entry.rank().equals("boss")) {
			recordDefeat(player.serverLevel(), entry);
		}
	}

	public static void recordConfirmedDefeat(final LivingEntity entity) {
		// Entities on the client side are ignored, since world data exists only in a ServerLevel.
		if (entity.level() instanceof ServerLevel level) {
			BestiaryEntryRepository.defeat(entity).ifPresent(entry -> recordDefeat(level, entry));
		}
	}

	public static void recordEncounter(LivingEntity entity) {
		if (entity.level() instanceof ServerLevel level) {
			BestiaryEntryRepository.encounter(entity).ifPresent(entry -> {
				if (BestiaryWorldData.get(level).markEncountered(entry.id())) {
					notifyUnlocked(level.getServer(), entry);
					syncAll(level.getServer());
				}
			});
		}
	}

	/**
	 * Both flags are read before markDefeated, which also marks the entry encountered. Example:
	 * the first kill of an unseen entry sends the unlocked message and then the defeated message;
	 * an entry already encountered and defeated makes markDefeated return false, and nothing is
	 * sent or synced.
	 */
	private static void recordDefeat(ServerLevel level, BestiaryEntryDefinition entry) {
		var data = BestiaryWorldData.get(level);
		var newlyEncountered = !data.encountered(entry.id());
		var newlyDefeated = !data.defeated(entry.id());
		if (!data.markDefeated(entry.id())) {
			return;
		}
		if (newlyEncountered) {
			notifyUnlocked(level.getServer(), entry);
		}
		if (newlyDefeated) {
			level.getServer().getPlayerList().getPlayers().forEach(player -> player.displayClientMessage(
					Component.translatable("message.megacore.bestiary.defeated", Component.translatable(entry.titleKey())),
					false));
		}
		syncAll(level.getServer());
	}

	/**
	 * Known boss ids that fail to parse, or that name no defeat-tracked entry, are skipped; the
	 * rest are marked defeated before the payload is built, so a boss victory shows even if no
	 * defeat hook fired.
	 */
	public static void sync(final ServerPlayer player) {
		var data = BestiaryWorldData.get(player.serverLevel());
		BossVictoryData.get(player.getServer()).knownBossIds().forEach(value -> {
			var id = ResourceLocation.tryParse(value);
			if (id != null) {
				BestiaryEntryRepository.byId(id).filter(BestiaryEntryDefinition::defeatTracked)
						.ifPresent(entry -> data.markDefeated(entry.id()));
			}
		});
		// The payload lists every entry, seen or not; a missing portrait goes out as an empty
		// string, and the defeated flag is false for entries that do not track defeats.
		var entries = BestiaryEntryRepository.all().stream()
				.map(entry -> new BestiarySyncPayload.Entry(
						entry.id().toString(), entry.collection().toString(), entry.collectionTitleKey(),
						entry.collectionSortOrder(), entry.accentColor(),
						entry.kind().serializedName(), entry.rank(), entry.sortOrder(), entry.titleKey(),
						entry.summaryKey(), entry.detailsKey(), entry.icon().toString(),
						entry.portrait() == null ? "" : entry.portrait().toString(), entry.defeatTracked(),
						data.encountered(entry.id()), entry.defeatTracked() && data.defeated(entry.id())))
				.toList();
		PacketDistributor.sendToPlayer(player, new BestiarySyncPayload(entries));
	}

	public static void syncAll(final MinecraftServer server) {
		// Rebuilds and sends the full payload to each online player, one sync call per player.
		server.getPlayerList().getPlayers().forEach(BestiaryService::sync);
	}

	/**
	 * Broadcasts to all online players, not only the one who found the entry; false puts the text
	 * in chat rather than the action bar.
	 */
	private static void notifyUnlocked(MinecraftServer server, BestiaryEntryDefinition entry) {
		server.getPlayerList().getPlayers().forEach(player -> player.displayClientMessage(
				Component.translatable("message.megacore.bestiary.unlocked", Component.translatable(entry.titleKey())), false));
	}

	/**
	 * Only quests named by some entry's unlockQuests are checked, so the set holds just the ids
	 * unlockedBy can ask about.
	 */
	private static Set<ResourceLocation> completedQuestIds(ServerPlayer player) {
		var result = new LinkedHashSet<ResourceLocation>();
		for (var entry : BestiaryEntryRepository.all()) {
			for (var questId : entry.unlockQuests()) {
				if (QuestProgress.everCompleted(player, questId)) {
					result.add(questId);
				}
			}
		}
		return result;
	}

	/**
	 * Collects registry ids from every slot the inventory reports, so stack counts and item data
	 * are ignored and duplicates collapse.
	 */
	private static Set<ResourceLocation> carriedItemIds(ServerPlayer player) {
		var result = new LinkedHashSet<ResourceLocation>();
		for (var slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			var stack = player.getInventory().getItem(slot);
			if (!stack.isEmpty()) {
				result.add(BuiltInRegistries.ITEM.getKey(stack.getItem()));
			}
		}
		return result;
	}

}
