/*
 * Manages quest reward chests across their life. A placeholder seal is reserved at a target
 * position, a world-level reward entry in BossRewardChests is prepared under a string key, that
 * entry is marked won, and a vanilla chest is placed with a loot table and converted through
 * Lootr. Each player's chosen target position and a pending flag live in QuestProgress, while the
 * reward entries live per level. Encounter entities carry the reward key in their persistent data,
 * so a victory on the entity reaches the same entry. Player ticks call ensureSealed, quest
 * completion calls unlock, and repairCompleted rewrites chests left with a known broken loot
 * table.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.loot.LootrContainerConversionService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class QuestRewardChestService {
    /**
     * An empty string under this entity tag means the entity has no reward entry yet.
     */
    private static final String ENCOUNTER_REWARD_KEY = "megacore:quest_reward_encounter";

    private QuestRewardChestService() {
    }

    /**
     * The target is resolved with no defeated target, so this can only return true for definitions
     * that use the hunt anchor. It reports whether the entry stored under that position's quest
     * key has recorded a victory.
     */
    static boolean encounterAlreadyWon(ServerPlayer player, QuestDefinition definition, QuestTarget anchor) {
        if (definition.rewardChest() == null) {
            return false;
        }
        QuestTarget preferred = resolvePreferredTarget(definition.rewardChest(), null, anchor);
        if (preferred == null) {
            return false;
        }
        ServerLevel level = level(player, preferred.dimension());
        if (level == null) {
            return false;
        }
        BossRewardChests data = BossRewardChests.get(level);
        BossRewardChests.Reward reward = data.reward(data.questKey(definition.id(), savedPosition(preferred)));
        return reward != null && reward.victory();
    }

    /**
     * Turns an already placed seal into the real chest. It returns true at once if a chest already
     * stands there. It returns false when the chunk is unloaded or no seal is present. Otherwise
     * it reports whether the chest now exists. placeRewardChest throws IllegalStateException when
     * Lootr conversion is unavailable or fails.
     */
    public static boolean unlockAuthored(ServerLevel level, BlockPos position, ResourceLocation lootTable, String name) {
        if (!level.hasChunkAt(position)) {
            return false;
        }
        if (isExistingChest(level, position)) {
            return true;
        }
        if (!isSealed(level, position)) {
            return false;
        }
        // The seal's own facing is reused so the chest keeps its orientation. placeSeal sets
        // HORIZONTAL_FACING on this block, so reading the property is valid.
        Direction facing = level.getBlockState(position).getValue(BlockStateProperties.HORIZONTAL_FACING);
        placeRewardChest(level, position, facing, new QuestRewardChestDefinition(
                lootTable,
                name,
                false,
                0,
                0,
                0,
                facing));
        return isExistingChest(level, position);
    }

    /**
     * Runs per player over every quest that has a reward chest. A quest with a pending chest is
     * retried only when tickCount is a multiple of 20, so tick 40 retries and tick 41 does not.
     * Quests that are not ACTIVE are skipped.
     */
    public static void ensureSealed(ServerPlayer player) {
        for (QuestDefinition definition : QuestRepository.all()) {
            if (definition.rewardChest() == null) {
                continue;
            }
            if (QuestProgress.rewardChestPending(player, definition.id())) {
                if (player.tickCount % 20 == 0) {
                    retryPendingUnlock(player, definition);
                }
                continue;
            }
            if (QuestProgress.status(player, definition.id()) != QuestStatus.ACTIVE) {
                continue;
            }
            ensureSealed(player, definition);
        }
    }

    /**
     * With no saved target, the pending flag is cleared because nothing can be unlocked. Otherwise
     * it waits until the target chunk is loaded, then unlocks using only the saved target.
     */
    private static void retryPendingUnlock(ServerPlayer player, QuestDefinition definition) {
        QuestTarget saved = QuestProgress.rewardChestTarget(player, definition.id()).orElse(null);
        if (saved == null) {
            QuestProgress.setRewardChestPending(player, definition.id(), false);
            return;
        }
        ServerLevel level = level(player, saved.dimension());
        if (level == null || !level.hasChunkAt(savedPosition(saved))) {
            return;
        }
        unlock(player, definition, null, null, true);
    }

    /**
     * Copies the reward key so a replacement entity still points at the same reward entry, and a
     * victory on it reaches encounterVictory's lookup.
     */
    static void inheritEncounterReward(Entity previous, Entity replacement) {
        String key = previous.getPersistentData().getString(ENCOUNTER_REWARD_KEY);
        if (!key.isEmpty()) {
            replacement.getPersistentData().putString(ENCOUNTER_REWARD_KEY, key);
        }
    }

    /**
     * A saved target wins. Otherwise the hunt anchor is used, but only when a physical hunt anchor
     * exists. The resolved target is saved the first time, so later calls keep the same position
     * even if the anchor moves.
     */
    private static void ensureSealed(ServerPlayer player, QuestDefinition definition) {
        QuestTarget saved = QuestProgress.rewardChestTarget(player, definition.id()).orElse(null);
        QuestTarget anchor = QuestProgress.hasPhysicalHuntAnchor(player, definition.id())
                ? QuestProgress.huntAnchor(player, definition.id()).orElse(null)
                : null;
        QuestTarget preferred = saved != null
                ? saved
                : resolvePreferredTarget(definition.rewardChest(), null, anchor);
        if (preferred == null) {
            return;
        }
        if (saved == null) {
            QuestProgress.setRewardChestTarget(player, definition.id(), preferred);
        }

        ServerLevel level = level(player, preferred.dimension());
        if (level == null) {
            return;
        }
        Entity body = QuestProgress.targetEntityUuid(player, definition.id())
                .map(level::getEntity)
                .orElse(null);
        // A key already tagged on the living target entity takes priority over the per-position
        // quest key, so the player joins that encounter's entry.
        String key = body == null ? "" : body.getPersistentData().getString(ENCOUNTER_REWARD_KEY);
        if (key.isEmpty()) {
            key = BossRewardChests.get(level).questKey(definition.id(), savedPosition(preferred));
        }
        // The legacy arguments only matter when no entry exists yet for the key. A quest counts as
        // won if its turn-in is prepared or it is already COMPLETED.
        BossRewardChests.Reward reward = prepareQuest(
                level,
                key,
                definition,
                preferred,
                saved != null,
                QuestProgress.turnInPrepared(player, definition.id())
                        || QuestProgress.status(player, definition.id()) == QuestStatus.COMPLETED,
                QuestProgress.rewardChestPending(player, definition.id()));
        remember(player, definition, level, reward);
        // Tagging the body lets the entity's later victory mark this same entry through
        // encounterVictory.
        if (body != null) {
            QuestEncounterOutcomeService.markPhysicalEncounter(body, definition.id());
            body.getPersistentData().putString(ENCOUNTER_REWARD_KEY, key);
        }
    }

    /**
     * Entities already tagged are left alone. Owned quest entities defer to their owner's player
     * flow. Unowned ones use the canonical quest key and place the chest at the entity's block
     * position plus the configured offset, regardless of useHuntAnchor.
     */
    public static void prepareEncounter(Entity entity, ResourceLocation questId) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        if (definition == null || definition.rewardChest() == null) {
            return;
        }
        if (!entity.getPersistentData().getString(ENCOUNTER_REWARD_KEY).isEmpty()) {
            return;
        }
        UUID ownerId = QuestTargetingService.ownedQuestOwnerId(entity);
        if (ownerId != null) {
            ServerPlayer owner = QuestTargetingService.ownedQuestActor(entity);
            if (owner != null) {
                ensureSealed(owner, definition);
            }
            return;
        }
        String key = BossRewardChests.canonicalQuestKey(questId);
        // The entity position is wrapped as a QuestTarget only so offsetPosition can apply the
        // definition's offsets, then wrapped back in this level's dimension.
        QuestTarget preferred = target(level, offsetPosition(target(level, entity.blockPosition()), definition.rewardChest()));
        prepareQuest(level, key, definition, preferred, false, false, false);
        entity.getPersistentData().putString(ENCOUNTER_REWARD_KEY, key);
    }

    /**
     * Untagged entities are ignored. Tagged ones record a victory on their reward entry.
     */
    public static void encounterVictory(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        String key = entity.getPersistentData().getString(ENCOUNTER_REWARD_KEY);
        if (!key.isEmpty()) {
            BossRewardChests.victory(level, key);
        }
    }

    /**
     * An existing entry is returned unchanged, so the legacy flags only shape the first
     * preparation of a key. When no facing is configured, it defaults to NORTH.
     */
    private static BossRewardChests.Reward prepareQuest(
            ServerLevel level,
            String key,
            QuestDefinition definition,
            QuestTarget preferred,
            boolean legacyTarget,
            boolean legacyWon,
            boolean legacyPending
    ) {
        QuestRewardChestDefinition spec = definition.rewardChest();
        BlockPos position = savedPosition(preferred);
        BossRewardChests.Reward existing = BossRewardChests.get(level).reward(key);
        if (existing != null) {
            return existing;
        }
        Direction facing = spec.facing() == null ? Direction.NORTH : spec.facing();
        boolean loaded = level.hasChunkAt(position);
        // Since && binds tighter than ||, a legacy target is adopted with the final flag set to
        // true in two cases. One is a loaded chunk that already holds a chest. The other is a won,
        // non-pending quest whose chunk is unloaded or no longer sealed. For example, legacyTarget
        // true, legacyWon true, legacyPending false and loaded false adopts without touching the
        // world.
        if (legacyTarget && (loaded && isExistingChest(level, position)
                || legacyWon && !legacyPending && (!loaded || !isSealed(level, position)))) {
            return BossRewardChests.adopt(level, key, position, spec.lootTable(), spec.name(), facing, true);
        }
        if (legacyTarget && loaded && isSealed(level, position)) {
            // Adopt the seal already standing at the legacy target instead of preparing a new one.
            existing = BossRewardChests.adopt(level, key, position, spec.lootTable(), spec.name(), facing, false);
        } else {
            existing = BossRewardChests.prepare(level, key, position, spec.lootTable(), spec.name(), facing, false);
        }
        // Victory is recorded at once for won or pending legacy state, and the entry is re-read so
        // the returned value reflects it.
        if (legacyWon || legacyPending) {
            BossRewardChests.victory(level, key);
            existing = BossRewardChests.get(level).reward(key);
        }
        return existing;
    }

    /**
     * The entry's position is stored if present, otherwise its anchor. The pending flag is set
     * only while the entry is won but not terminal; for example, victory true and terminal false
     * gives pending true, which drives ensureSealed's retry.
     */
    private static void remember(
            ServerPlayer player,
            QuestDefinition definition,
            ServerLevel level,
            BossRewardChests.Reward reward
    ) {
        QuestProgress.setRewardChestTarget(player, definition.id(), target(level, reward.position() == null ? reward.anchor() : reward.position()));
        QuestProgress.setRewardChestPending(player, definition.id(), reward.victory() && !reward.terminal());
    }

    public static void unlock(
            ServerPlayer player,
            QuestDefinition definition,
            @Nullable QuestTarget defeatedTarget,
            @Nullable QuestTarget huntAnchor
    ) {
        unlock(player, definition, defeatedTarget, huntAnchor, false);
    }

    /**
     * Pending is set before the level lookup, so an unresolvable dimension leaves the unlock
     * queued for retryPendingUnlock instead of dropping it.
     */
    private static void unlock(
            ServerPlayer player,
            QuestDefinition definition,
            @Nullable QuestTarget defeatedTarget,
            @Nullable QuestTarget huntAnchor,
            boolean quietRetry
    ) {
        if (definition.rewardChest() == null) {
            return;
        }
        QuestTarget saved = QuestProgress.rewardChestTarget(player, definition.id()).orElse(null);
        QuestTarget preferred = saved != null
                ? saved
                : resolvePreferredTarget(definition.rewardChest(), defeatedTarget, huntAnchor);
        if (preferred == null) {
            return;
        }
        if (saved == null) {
            QuestProgress.setRewardChestTarget(player, definition.id(), preferred);
        }
        QuestProgress.setRewardChestPending(player, definition.id(), true);

        ServerLevel level = level(player, preferred.dimension());
        if (level == null) {
            return;
        }
        String key = BossRewardChests.get(level).questKey(definition.id(), savedPosition(preferred));
        prepareQuest(level, key, definition, preferred, saved != null, false, QuestProgress.rewardChestPending(player, definition.id()));
        BossRewardChests.victory(level, key);
        remember(player, definition, level, BossRewardChests.get(level).reward(key));
    }

    /**
     * Only completed quests with a positive repairVersion are considered. It returns true,
     * recording the version, when the chest already uses the expected table or was repaired at
     * this version or a later one. It returns false when the chunk is unloaded, no chest block
     * entity is there, the chest's table is not the given broken one, or the expected table
     * resolves to LootTable.EMPTY. For example, a stored version of 2 with repairVersion 2 returns
     * true without changes.
     */
    public static boolean repairCompleted(
            ServerPlayer player,
            ResourceLocation questId,
            ResourceLocation brokenLegacyTable,
            int repairVersion
    ) {
        if (repairVersion <= 0
                || QuestProgress.status(player, questId) != QuestStatus.COMPLETED) {
            return false;
        }
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        if (definition == null || definition.rewardChest() == null) {
            return false;
        }
        QuestTarget saved = QuestProgress.rewardChestTarget(player, questId).orElse(null);
        if (saved == null) {
            return false;
        }
        ServerLevel level = level(player, saved.dimension());
        if (level == null) {
            return false;
        }
        WorldQuestTargetData worldData = WorldQuestTargetData.get(level);
        if (worldData.rewardChestRepairVersion(questId, saved) >= repairVersion) {
            return true;
        }

        BlockPos position = savedPosition(saved);
        if (!level.hasChunkAt(position)
                || !(level.getBlockEntity(position) instanceof ChestBlockEntity chest)) {
            return false;
        }
        QuestRewardChestDefinition rewardChest = definition.rewardChest();
        ResourceKey<LootTable> currentTable = chest.getLootTable();
        ResourceKey<LootTable> expectedTable = ResourceKey.create(Registries.LOOT_TABLE, rewardChest.lootTable());
        if (expectedTable.equals(currentTable)) {
            worldData.setRewardChestRepairVersion(questId, saved, repairVersion);
            return true;
        }

        ResourceKey<LootTable> brokenTable = ResourceKey.create(Registries.LOOT_TABLE, brokenLegacyTable);
        if (!brokenTable.equals(currentTable)
                || level.getServer().reloadableRegistries().getLootTable(expectedTable) == LootTable.EMPTY) {
            return false;
        }
        // When no facing is configured, the chest faces back toward the player.
        placeRewardChest(level, position, facing(player, rewardChest), rewardChest);
        QuestProgress.setRewardChestTarget(player, questId, target(level, position));
        worldData.setRewardChestRepairVersion(questId, saved, repairVersion);
        MegaCore.LOGGER.info(
                "Repaired completed reward chest for quest {} at {}: {} -> {}",
                questId,
                position,
                brokenLegacyTable,
                rewardChest.lootTable());
        return true;
    }

    /**
     * Nothing changes when the player already points at the shared target. Otherwise the player's
     * own seal and target are removed first, so no orphaned seal remains.
     */
    public static void adoptSharedChest(ServerPlayer player, ResourceLocation questId, QuestTarget sharedTarget) {
        QuestTarget current = QuestProgress.rewardChestTarget(player, questId).orElse(null);
        if (sharedTarget.equals(current)) {
            return;
        }
        removeSeal(player, questId);
        QuestProgress.setRewardChestTarget(player, questId, sharedTarget);
    }

    /**
     * The seal block is removed only if BossRewardChests does not own that position, the chunk is
     * loaded, and a seal still stands there. This keeps shared encounter seals in place. The
     * player's target is cleared in every case once one exists, even when the dimension cannot be
     * found.
     */
    public static void removeSeal(ServerPlayer player, ResourceLocation questId) {
        QuestTarget target = QuestProgress.rewardChestTarget(player, questId).orElse(null);
        if (target == null) {
            return;
        }
        ServerLevel level = level(player, target.dimension());
        BlockPos position = savedPosition(target);
        if (level != null
                && !BossRewardChests.get(level).ownsPosition(position)
                && level.hasChunkAt(position)
                && isSealed(level, position)) {
            level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        QuestProgress.clearRewardChestTarget(player, questId);
    }

    public static void removeAllSeals(ServerPlayer player) {
        for (ResourceLocation questId : QuestProgress.questIds(player)) {
            removeSeal(player, questId);
        }
    }

    /**
     * Only the source chosen by useHuntAnchor is used; the other is ignored even if present. For
     * example, anchor (0,64,0) with offsets (2,1,-3) gives (2,65,-3) in the anchor's dimension.
     */
    @Nullable
    static QuestTarget resolvePreferredTarget(
            QuestRewardChestDefinition rewardChest,
            @Nullable QuestTarget defeatedTarget,
            @Nullable QuestTarget huntAnchor
    ) {
        if (rewardChest.useHuntAnchor()) {
            return huntAnchor == null ? null : offset(huntAnchor, rewardChest);
        }
        return defeatedTarget == null ? null : offset(defeatedTarget, rewardChest);
    }

    /**
     * UPDATE_ALL notifies neighbours and sends the seal to clients immediately.
     */
    static void placeSeal(ServerLevel level, BlockPos position, Direction facing) {
        BlockState state = QuestRewardBlocks.SEALED_REWARD_CHEST.get().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        level.setBlock(position, state, Block.UPDATE_ALL);
    }

    /**
     * UPDATE_INVISIBLE leaves out client and neighbour updates, so the vanilla chest is set
     * quietly and then converted through Lootr before anything else exposes it.
     */
    private static void placeRewardChest(
            ServerLevel level,
            BlockPos position,
            Direction facing,
            QuestRewardChestDefinition rewardChest
    ) {
        if (!LootrContainerConversionService.isAvailable(level)) {
            throw new IllegalStateException(
                    "Reward chest cannot be exposed while Lootr conversion is unavailable at "
                            + position.toShortString());
        }
        BlockState chestState = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing);
        level.setBlock(position, chestState, Block.UPDATE_INVISIBLE);
        if (level.getBlockEntity(position) instanceof ChestBlockEntity chest) {
            // A blank name leaves the chest with its default name.
            if (!rewardChest.name().isBlank()) {
                ItemStack namedChest = new ItemStack(Blocks.CHEST);
                namedChest.set(DataComponents.CUSTOM_NAME, QuestMarkerText.resolve(rewardChest.name()));
                chest.applyComponentsFromItemStack(namedChest);
            }
            ResourceKey<LootTable> lootTable = ResourceKey.create(Registries.LOOT_TABLE, rewardChest.lootTable());
            chest.setLootTable(lootTable);
            // The seed is derived from the world seed, the packed position and the table id's
            // hash. It is therefore the same for a given chest spot and table, and differs between
            // spots.
            chest.setLootTableSeed(level.getSeed() ^ position.asLong() ^ rewardChest.lootTable().hashCode());
            chest.setChanged();
            if (!LootrContainerConversionService.convertLootContainerNow(level, position)) {
                throw new IllegalStateException(
                        "Reward chest could not be converted to Lootr before client exposure at "
                                + position.toShortString());
            }
        }
    }

    /**
     * Tries the policy's offsets nearest-first around the preferred position. It returns the first
     * spot that passes canPlace, or null after all 5625 candidates fail.
     */
    @Nullable
    static BlockPos findPlace(ServerLevel level, BlockPos preferred) {
        for (QuestRewardChestPlacementPolicy.Offset offset : QuestRewardChestPlacementPolicy.nearbyOffsets()) {
            BlockPos candidate = preferred.offset(offset.x(), offset.y(), offset.z());
            if (canPlace(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A valid spot is in a loaded chunk, has air at the spot and directly above, a sturdy top face
     * on the block below, and no entity inside its one-block box.
     */
    static boolean canPlace(ServerLevel level, BlockPos position) {
        if (!level.hasChunkAt(position)
                || !level.getBlockState(position).isAir()
                || !level.getBlockState(position.above()).isAir()
                || !level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP)) {
            return false;
        }
        AABB bounds = new AABB(position);
        return level.getEntitiesOfClass(Entity.class, bounds).isEmpty();
    }

    private static boolean isSealed(ServerLevel level, BlockPos position) {
        return level.getBlockState(position).is(QuestRewardBlocks.SEALED_REWARD_CHEST.get());
    }

    /**
     * Accepts the vanilla chest or any block outside the megacore namespace whose registry path
     * contains "chest". The namespace check keeps megacore:sealed_reward_chest from counting, even
     * though its path contains "chest".
     */
    static boolean isExistingChest(ServerLevel level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return state.is(Blocks.CHEST)
                || (!blockId.getNamespace().equals("megacore") && blockId.getPath().contains("chest"));
    }

    private static Direction facing(ServerPlayer player, QuestRewardChestDefinition rewardChest) {
        return rewardChest.facing() != null
                ? rewardChest.facing()
                : player.getDirection().getOpposite();
    }

    private static boolean usesAuthoredPedestal(QuestRewardChestDefinition rewardChest) {
        return rewardChest.offsetX() != 0
                || rewardChest.offsetY() != 0
                || rewardChest.offsetZ() != 0;
    }

    private static boolean isOutsideConfiguredCenter(
            QuestTarget saved,
            @Nullable QuestTarget anchor,
            QuestRewardChestDefinition rewardChest
    ) {
        if (anchor == null) {
            return false;
        }
        if (!saved.dimension().equals(anchor.dimension())) {
            return true;
        }
        BlockPos preferred = offsetPosition(anchor, rewardChest);
        BlockPos current = savedPosition(saved);
        return Math.abs(current.getX() - preferred.getX()) > QuestRewardChestPlacementPolicy.MAX_HORIZONTAL_DISTANCE
                || Math.abs(current.getY() - preferred.getY()) > QuestRewardChestPlacementPolicy.MAX_VERTICAL_DISTANCE
                || Math.abs(current.getZ() - preferred.getZ()) > QuestRewardChestPlacementPolicy.MAX_HORIZONTAL_DISTANCE;
    }

    /**
     * Returns null when the server has no level for that dimension id.
     */
    @Nullable
    private static ServerLevel level(ServerPlayer player, ResourceLocation dimension) {
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimension);
        return player.getServer().getLevel(key);
    }

    /**
     * Uses the same arithmetic as offset, but drops the dimension and returns a BlockPos.
     */
    private static BlockPos offsetPosition(QuestTarget anchor, QuestRewardChestDefinition rewardChest) {
        return new BlockPos(
                anchor.x() + rewardChest.offsetX(),
                anchor.y() + rewardChest.offsetY(),
                anchor.z() + rewardChest.offsetZ());
    }

    private static QuestTarget offset(QuestTarget anchor, QuestRewardChestDefinition rewardChest) {
        return new QuestTarget(
                anchor.dimension(),
                anchor.x() + rewardChest.offsetX(),
                anchor.y() + rewardChest.offsetY(),
                anchor.z() + rewardChest.offsetZ());
    }

    private static BlockPos savedPosition(QuestTarget target) {
        return new BlockPos(target.x(), target.y(), target.z());
    }

    private static QuestTarget target(ServerLevel level, BlockPos position) {
        return new QuestTarget(level.dimension().location(), position.getX(), position.getY(), position.getZ());
    }
}
