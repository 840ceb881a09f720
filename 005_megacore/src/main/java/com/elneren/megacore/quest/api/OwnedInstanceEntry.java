/*
 * Links portal blocks to owned instances. Each registered entry pairs a block supplier with a
 * function that maps a player and block position to a previewed QuestTarget. `showHint` uses that
 * preview to show an action-bar count of non-spectator players inside the target's instance cell.
 * The right-click listener asks the block's Portal hook for a destination and lets vanilla move
 * the player. `registerEvents` adds these listeners, plus cleanup of the per-player hint state on
 * logout and server stop.
 */
package com.elneren.megacore.quest.api;

import com.elneren.megacore.quest.QuestTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Publishes occupancy without bypassing vanilla portal travel. */
public final class OwnedInstanceEntry {
	/**
	 * The block supplier is resolved again on every lookup. The preview function may return null,
	 * and occupancy then reports 0.
	 */
	private record Entry(Supplier<? extends Block> block, BiFunction<ServerPlayer, BlockPos, QuestTarget> preview) {
	}

	/**
	 * Copy-on-write lets registration run alongside the streaming lookups in `entry`. Registration
	 * order decides which entry wins, because `entry` takes the first match.
	 */
	private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();
	/**
	 * Game time of each player's last hint, so a player gets at most one hint per game tick.
	 */
	private static final Map<UUID, Long> LAST_HINT = new HashMap<>();

	private OwnedInstanceEntry() {
	}

	public static void registerEvents() {
		NeoForge.EVENT_BUS.addListener(OwnedInstanceEntry::onInteract);
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> LAST_HINT.remove(event.getEntity().getUUID()));
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> LAST_HINT.clear());
	}

	public static void register(Supplier<? extends Block> block, BiFunction<ServerPlayer, BlockPos, QuestTarget> preview) {
		ENTRIES.add(new Entry(block, preview));
	}

	/**
	 * Resolves the target's dimension to a loaded level and asks OwnedInstanceRegistry for the
	 * cell bounds. It returns 0 for a null target, a level that is not loaded, or a dimension that
	 * is not registered as an instance.
	 */
	public static int occupancy(ServerLevel source, QuestTarget target) {
		if (target == null) {
			return 0;
		}
		ServerLevel destination = source.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, target.dimension()));
		if (destination == null) {
			return 0;
		}
		AABB bounds = OwnedInstanceRegistry.bounds(destination, target);
		return bounds == null ? 0 : (int) destination.players().stream()
				.filter(player -> !player.isSpectator() && bounds.contains(player.position()))
				.count();
	}

	public static void showHint(ServerLevel level, Entity entity, BlockPos position) {
		// Limits hints to every tenth tick of the player's own tick count, for example ticks 0, 10
		// and 20.
		if (!(entity instanceof ServerPlayer player) || player.tickCount % 10 != 0) {
			return;
		}
		long tick = level.getGameTime();
		// Long.MIN_VALUE as the default lets a first hint through. The equality check stops a
		// second message when this runs for several blocks in the same tick.
		if (LAST_HINT.getOrDefault(player.getUUID(), Long.MIN_VALUE) == tick) {
			return;
		}
		Entry entry = entry(level.getBlockState(position).getBlock());
		if (entry == null) {
			return;
		}
		LAST_HINT.put(player.getUUID(), tick);
		player.displayClientMessage(Component.translatable(
				"message.megacore.instance_entry",
				occupancy(level, entry.preview().apply(player, position))
		), true);
	}

	private static Entry entry(Block block) {
		return ENTRIES.stream().filter(entry -> entry.block().get() == block).findFirst().orElse(null);
	}

	private static void onInteract(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		Block block = player.level().getBlockState(event.getPos()).getBlock();
		// Both conditions are required: the block must have a registered entry and must also
		// implement Portal.
		if (entry(block) == null || !(block instanceof Portal portal)) {
			return;
		}
		// Prevent the default item-use fallback.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		// The event is already cancelled here, so a click during cooldown or while portals are
		// unusable still does not fall back to item use.
		if (!player.canUsePortal(false) || player.isOnPortalCooldown()) {
			return;
		}
		// The block's portal hook supplies the destination; vanilla performs the transfer.
		DimensionTransition transition = portal.getPortalDestination(player.serverLevel(), player, event.getPos());
		if (transition != null) {
			// Cooldown is set before the transfer so that repeated clicks right after arrival do
			// not trigger another transfer.
			player.setPortalCooldown();
			player.changeDimension(transition);
		}
	}
}
