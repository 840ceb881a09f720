/*
 * Keeps one remembered Apothecary's Table per player and turns it into the world target for the
 * first-batch brewing quest. A table is remembered when the player places it, right-clicks it, or
 * the table observer reports a brew at it. It is stored as a dimension id and a packed position in
 * persistent data and copied across on clone. When the quest system asks, refresh reads this
 * memory back. It drops the memory if the dimension is gone or the block is no longer a table, and
 * otherwise shows the table as the expected block.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.alchemy.api.ApothecaryTableObserverRegistry;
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

/** Publishes and safely consumes the player's remembered Apothecary's Table reference. */
public final class FieldMedicineQuestWorldTargetProvider {
    private static final ResourceLocation QUEST = id("field_medicine_03_first_batch");
    private static final ResourceLocation APOTHECARY_TABLE = ResourceLocation.fromNamespaceAndPath(
            "megacore",
            "apothecary_table");
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "megacore",
            "textures/block/apothecary_table.png");
    /**
     * These two persistent-data keys are always written together by remember and removed together
     * by clear.
     */
    private static final String TARGET_DIMENSION = "megabic.field_medicine.apothecary.dimension";
    private static final String TARGET_POS = "megabic.field_medicine.apothecary.pos";
    /**
     * The same map feeds providerQuestIds and register, so any quest added here is both advertised
     * and registered.
     */
    private static final Map<ResourceLocation, QuestWorldTargetProvider> PROVIDERS = Map.of(
            QUEST, FieldMedicineQuestWorldTargetProvider::refresh
    );

    private FieldMedicineQuestWorldTargetProvider() {
    }

    public static Set<ResourceLocation> providerQuestIds() {
        return PROVIDERS.keySet();
    }

    /**
     * Call this once: each call adds the event listeners again.
     */
    public static void register() {
        PROVIDERS.forEach(QuestWorldTargetProviderRegistry::register);
        ApothecaryTableObserverRegistry.register(QUEST, FieldMedicineQuestWorldTargetProvider::rememberBrewTable);
        NeoForge.EVENT_BUS.addListener(FieldMedicineQuestWorldTargetProvider::onPlaced);
        NeoForge.EVENT_BUS.addListener(FieldMedicineQuestWorldTargetProvider::onRightClick);
        NeoForge.EVENT_BUS.addListener(FieldMedicineQuestWorldTargetProvider::onClone);
    }

    /**
     * Checks the block before storing, so a report at a position without a table is ignored.
     */
    public static void rememberBrewTable(ServerPlayer player, BlockPos position) {
        if (isApothecary(player.serverLevel(), position)) {
            remember(player, player.serverLevel(), position);
        }
    }

    private static QuestWorldTargetProvider.Result refresh(ServerPlayer player, QuestDefinition quest) {
        CompoundTag data = player.getPersistentData();
        ResourceLocation dimension = ResourceLocation.tryParse(data.getString(TARGET_DIMENSION));
        // Without a parsable dimension or a stored position there is nothing to show yet, so the
        // quest stays pending rather than invalid.
        if (dimension == null || !data.contains(TARGET_POS)) {
            return QuestWorldTargetProvider.Result.PENDING;
        }
        BlockPos position = BlockPos.of(data.getLong(TARGET_POS));
        ServerLevel level = player.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, dimension));
        // If the dimension no longer maps to a loaded level, the memory is wiped and the target is
        // invalidated.
        if (level == null) {
            clear(player);
            return QuestWorldTargetProvider.Result.INVALIDATED;
        }
        // The block is inspected only when its chunk is loaded. In an unloaded chunk the memory is
        // kept and still shown.
        if (level.hasChunkAt(position) && !isApothecary(level, position)) {
            clear(player);
            return QuestWorldTargetProvider.Result.INVALIDATED;
        }
        QuestBlockTargetService.showExpectedBlock(
                player,
                QUEST,
                new QuestTarget(
                        dimension,
                        position.getX(),
                        position.getY(),
                        position.getZ()),
                APOTHECARY_TABLE,
                0,
                0,
                ICON,
                0xffb54cff,
                "@megacore.translate:block.megacore.apothecary_table",
                "@megacore.translate:objective.megabic.brew_first_batch");
        return QuestWorldTargetProvider.Result.RESOLVED;
    }

    /**
     * Matches the placed block by registry id, and only counts it when a server player placed it.
     */
    private static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof ServerPlayer player
                && APOTHECARY_TABLE.equals(
                BuiltInRegistries.BLOCK.getKey(event.getPlacedBlock().getBlock()))) {
            remember(player, level, event.getPos());
        }
    }

    /**
     * Right-clicking any table moves the memory to that table, replacing the older one.
     */
    private static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player
                && isApothecary(player.serverLevel(), event.getPos())) {
            remember(player, player.serverLevel(), event.getPos());
        }
    }

    /**
     * Copies each key, if present, from the old player entity to the new one, so the memory
     * survives the entity being recreated.
     */
    private static void onClone(PlayerEvent.Clone event) {
        CompoundTag oldData = event.getOriginal().getPersistentData();
        CompoundTag newData = event.getEntity().getPersistentData();
        if (oldData.contains(TARGET_DIMENSION)) {
            newData.putString(TARGET_DIMENSION, oldData.getString(TARGET_DIMENSION));
        }
        if (oldData.contains(TARGET_POS)) {
            newData.putLong(TARGET_POS, oldData.getLong(TARGET_POS));
        }
    }

    /**
     * Stores the dimension as its id string and the position via BlockPos.asLong. refresh reverses
     * this with ResourceLocation.tryParse and BlockPos.of, and a later call overwrites both
     * values.
     */
    private static void remember(ServerPlayer player, ServerLevel level, BlockPos position) {
        CompoundTag data = player.getPersistentData();
        data.putString(TARGET_DIMENSION, level.dimension().location().toString());
        data.putLong(TARGET_POS, position.asLong());
    }

    private static void clear(ServerPlayer player) {
        player.getPersistentData().remove(TARGET_DIMENSION);
        player.getPersistentData().remove(TARGET_POS);
    }

    private static boolean isApothecary(ServerLevel level, BlockPos position) {
        return APOTHECARY_TABLE.equals(BuiltInRegistries.BLOCK.getKey(
                level.getBlockState(position).getBlock()));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megabic", path);
    }
}
