/*
 * Remembers, for each player, the last equipment table they placed or right-clicked, and offers it
 * as the world target for the sharpen and rune-install quests. The spot is stored in the player's
 * persistent data as a dimension id string and a packed long. It is copied across player clones
 * and cleared when its dimension is gone or a loaded chunk holds another block there. refresh is
 * reached through QuestWorldTargetProviderRegistry and reports PENDING, INVALIDATED or RESOLVED.
 */
package com.elneren.megabic.npc;

import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;
import com.elneren.megacore.quest.api.QuestWorldTargetProviderRegistry;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class EquipmentTrainingTargets {
	/**
	 * QUEST is the same id as EquipmentTraining.SHARPEN. Both map entries share one refresh
	 * provider.
	 */
	private static final ResourceLocation QUEST = EquipmentTraining.SHARPEN;
	private static final ResourceLocation EQUIPMENT_TABLE = ResourceLocation
			.fromNamespaceAndPath("megacore", "equipment_table");
	private static final ResourceLocation ICON = ResourceLocation
			.fromNamespaceAndPath("megacore", "textures/block/equipment_table_top.png");
	/**
	 * Persistent data keys. remember, clear, refresh and onClone must all use the same pair.
	 */
	private static final String TARGET_DIMENSION = "megabic.equipment.table.dimension";
	private static final String TARGET_POS = "megabic.equipment.table.pos";
	/**
	 * Map.of is immutable, so providerQuestIds exposes a read-only key set.
	 */
	private static final Map<ResourceLocation, QuestWorldTargetProvider> PROVIDERS =
			Map.of(QUEST, EquipmentTrainingTargets::refresh,
					EquipmentTraining.INSTALL, EquipmentTrainingTargets::refresh);

	private EquipmentTrainingTargets() {}

	public static Set<ResourceLocation> providerQuestIds() {
		return PROVIDERS.keySet();
	}

	public static void register() {
		PROVIDERS.forEach(QuestWorldTargetProviderRegistry::register);
		NeoForge.EVENT_BUS.addListener(EquipmentTrainingTargets::onPlaced);
		NeoForge.EVENT_BUS.addListener(EquipmentTrainingTargets::onRightClick);
		NeoForge.EVENT_BUS.addListener(EquipmentTrainingTargets::onClone);
	}

	private static QuestWorldTargetProvider.Result refresh(ServerPlayer player, QuestDefinition definition) {
		CompoundTag data = player.getPersistentData();
		ResourceLocation dimension = ResourceLocation.tryParse(data.getString(TARGET_DIMENSION));
		// A missing or unparsable dimension, or no stored position, gives PENDING so the quest
		// keeps waiting for a table.
		if (dimension == null || !data.contains(TARGET_POS)) return QuestWorldTargetProvider.Result.PENDING;
		// Unpacks the long written by remember through BlockPos.asLong.
		BlockPos pos = BlockPos.of(data.getLong(TARGET_POS));
		ServerLevel level = player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
		// The stored dimension no longer resolves to a level on this server, so the target is
		// dropped.
		if (level == null) {
			clear(player);
			return QuestWorldTargetProvider.Result.INVALIDATED;
		}
		// Only a loaded chunk is checked. An unloaded spot is still shown, and refresh never reads
		// a block from an unloaded chunk.
		if (level.hasChunkAt(pos) && !isEquipmentTable(level, pos)) {
			clear(player);
			return QuestWorldTargetProvider.Result.INVALIDATED;
		}
		// The HUD text comes from the quest definition, so each of the two quests keeps its own
		// objective line while sharing one stored table.
		QuestBlockTargetService.showExpectedBlock(player, definition.id(),
				new QuestTarget(dimension, pos.getX(), pos.getY(), pos.getZ()),
				EQUIPMENT_TABLE, 0, 0, ICON, 0xffbe9355, "@megacore.translate:block.megacore.equipment_table",
				definition.objectiveHudText());
		return QuestWorldTargetProvider.Result.RESOLVED;
	}

	private static void onPlaced(BlockEvent.EntityPlaceEvent event) {
		// Only a server player placing the equipment table block updates the target. All other
		// placements are ignored.
		if (event.getLevel() instanceof ServerLevel level
				&& event.getEntity() instanceof ServerPlayer player
				&& EQUIPMENT_TABLE.equals(BuiltInRegistries.BLOCK.getKey(event.getPlacedBlock().getBlock())))
			remember(player, level, event.getPos());
	}

	/**
	 * Right-clicking an existing table also sets the target, so a table placed before the quest
	 * began can still be tracked.
	 */
	private static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| !isEquipmentTable(player.serverLevel(), event.getPos())) return;
		remember(player, player.serverLevel(), event.getPos());
	}

	/**
	 * Copies each key separately so the target survives a clone. Keys missing on the original are
	 * left as they are on the new player.
	 */
	private static void onClone(PlayerEvent.Clone event) {
		CompoundTag source = event.getOriginal().getPersistentData();
		CompoundTag target = event.getEntity().getPersistentData();
		if (source.contains(TARGET_DIMENSION)) target.putString(TARGET_DIMENSION, source.getString(TARGET_DIMENSION));
		if (source.contains(TARGET_POS)) target.putLong(TARGET_POS, source.getLong(TARGET_POS));
	}

	/**
	 * Overwrites any earlier target, so only the most recent table is kept.
	 */
	private static void remember(ServerPlayer player, ServerLevel level, BlockPos pos) {
		CompoundTag data = player.getPersistentData();
		data.putString(TARGET_DIMENSION, level.dimension().location().toString());
		data.putLong(TARGET_POS, pos.asLong());
	}

	private static void clear(ServerPlayer player) {
		player.getPersistentData().remove(TARGET_DIMENSION);
		player.getPersistentData().remove(TARGET_POS);
	}

	/**
	 * Matches by registry key, so only the block's id is needed for the check.
	 */
	private static boolean isEquipmentTable(ServerLevel level, BlockPos pos) {
		return EQUIPMENT_TABLE.equals(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()));
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("megabic", path);
	}
}
