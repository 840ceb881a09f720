/*
 * Runs echo hunts at an altar block. A player picks a target, the service promises a reward chest
 * north of the altar, and it spawns an empowered, named copy of the target's first entity bound to
 * the altar's block entity. Echo state lives in each entity's persistent data: the echo flag, the
 * packed altar position, the owner, the target index and the reward id. That lets it survive saves
 * and be copied onto later phases. When a non-final phase dies or is removed, a pending transition
 * keyed by dimension and altar waits 200 ticks for the next phase to join nearby; onEntityJoined
 * hands the echo over, and tick refunds a hunt echo if none came. Killing the final phase marks
 * the reward won. tickAltar pulls strays back, and PENDING_TRANSITIONS is in-memory state that
 * reset clears.
 */
package com.elneren.megabic.echo;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megabic.content.EchoAltarBlockEntity;
import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megacore.bestiary.BestiaryEntryDefinition;
import com.elneren.megacore.bestiary.BestiaryEntryRepository;
import com.elneren.megacore.combat.BossPhaseIntroductionService;
import com.elneren.megacore.notification.BossVictoryService;
import com.elneren.megacore.quest.BossRewardChests;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EchoHuntService {
    /**
     * Persistent-data keys written onto echo entities by configureEcho and ensureLegacyReward;
     * REWARD_ID below belongs to the same set.
     */
    private static final String ECHO_KEY = "megabic.echo_hunt";
    private static final String ALTAR_POS_KEY = "megabic.echo_altar_pos";
    private static final String OWNER_KEY = "megabic.echo_owner";
    private static final String TARGET_INDEX_KEY = "megabic.echo_target_index";
    private static final String PHASE_TRANSFERRED_KEY = "megabic.echo_phase_transferred";
    /**
     * Players must have completed this quest before a trophy can be turned back into a hunt echo.
     */
    private static final ResourceLocation ALTAR_QUEST = megabic("echoes_08_echo_altar");
    /**
     * Loot table used to fill the reward chest that BossRewardChests places north of the altar.
     */
    private static final ResourceLocation REWARD_TABLE = ResourceLocation.parse("megarewards:chests/echo_hunt_reward");
    private static final String REWARD_ID = "megabic.echo_reward_id";
    /**
     * Half-size of the box around the altar that is searched for echoes the altar's block entity
     * has no binding for.
     */
    private static final int LEGACY_SEARCH_RADIUS = 48;
    /**
     * Horizontal radius of the containment cylinder checked in tickAltar; it is also the home
     * radius passed to Mob.restrictTo.
     */
    private static final int CONTAINMENT_RADIUS = 32;
    /**
     * Allowed vertical distance from one block above the altar before an echo is pulled back.
     */
    private static final int CONTAINMENT_VERTICAL = 16;
    /**
     * Largest ring searched by findSafeReturn, giving an 11 by 11 column area around the anchor.
     */
    private static final int SAFE_RETURN_SEARCH_RADIUS = 5;
    /**
     * An echo may hand over to a next phase that joins within 10 blocks of its bounding box; the
     * pending-transition claim uses the same 10 blocks as a squared distance of 100.
     */
    private static final int PHASE_CLAIM_RADIUS = 10;
    private static final int PHASE_INTRO_PROTECTION_TICKS = 40;
    /**
     * A next phase must join within 200 ticks of its previous phase ending, which is about ten
     * seconds at 20 ticks per second, or the hunt is refunded.
     */
    private static final int TRANSITION_WINDOW_TICKS = 200;
    /**
     * Heights tried at each column, nearest first and alternating up and down, so the lowest
     * displacement wins.
     */
    private static final int[] SAFE_RETURN_Y_OFFSETS = {0, 1, -1, 2, -2, 3, -3};
    /**
     * Item ids from the born_in_chaos_v1 namespace that tryRecoverHuntEcho accepts as trophies.
     */
    private static final Set<ResourceLocation> RECOVERABLE_TROPHIES = Set.of(
            bic("pieceofdarkmetal"),
            bic("orbofthe_summoner"),
            bic("nightmare_claw"),
            bic("spider_mandible"),
            bic("fangofthe_hound_leader"),
            bic("ethereal_spirit")
    );
    /**
     * Each target lists its entity ids in phase order, a translation key and an optional quest
     * gate. The list position is the target index stored on echoes, so reordering entries would
     * reassign existing echoes. Lifestealer has two phases and lord_pumpkinhead has three; the
     * others have one.
     */
    private static final List<Target> TARGETS = List.of(
            target("door_knight", null, "door_knight_not_despawn"),
            target("supreme_bonescaller", null, "supreme_bonescaller_stage_2"),
            target("nightmare_stalker", null, "nightmare_stalker"),
            target("mother_spider", null, "mother_spider"),
            target("dire_hound_leader", null, "dire_hound_leader"),
            target("missioner", null, "missioner"),
            target("lifestealer", megabic("missing_watch_18_lifestealer"), "lifestealer", "lifestealer_true_form"),
            target("lord_pumpkinhead", megabic("missing_watch_20_lord_pumpkinhead"),
                    "lord_pumpkinhead", "lord_pumpkinhead_withouta_horse", "lord_pumpkinhead_head")
    );
    /**
     * One pending transition per dimension and altar; a later put for the same altar replaces the
     * earlier one.
     */
    private static final Map<TransitionKey, PendingTransition> PENDING_TRANSITIONS = new HashMap<>();
    /**
     * Spawn spots tried in order: four axis points seven blocks out, then four diagonals, all one
     * block above the altar.
     */
    private static final List<BlockPos> SPAWN_OFFSETS = List.of(
            new BlockPos(0, 1, -7),
            new BlockPos(7, 1, 0),
            new BlockPos(0, 1, 7),
            new BlockPos(-7, 1, 0),
            new BlockPos(5, 1, -5),
            new BlockPos(5, 1, 5),
            new BlockPos(-5, 1, 5),
            new BlockPos(-5, 1, -5)
    );
    /**
     * The four sides of the altar and the block above are checked for a leftover named reward
     * chest.
     */
    private static final List<BlockPos> REWARD_OFFSETS = List.of(
            new BlockPos(0, 0, -1),
            new BlockPos(1, 0, 0),
            new BlockPos(0, 0, 1),
            new BlockPos(-1, 0, 0),
            new BlockPos(0, 1, 0)
    );

    private EchoHuntService() {
    }

    public static int targetCount() {
        return TARGETS.size();
    }

    /**
     * The index wraps, so with eight targets -1 names target 7 and 8 names target 0.
     */
    public static Component targetName(int targetIndex) {
        return Component.translatable(TARGETS.get(Math.floorMod(targetIndex, TARGETS.size())).translationKey());
    }

    public static boolean isRecoverableTrophy(ItemStack stack) {
        return RECOVERABLE_TROPHIES.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Creative players skip the material check and keep the trophy. Others need one amethyst shard
     * and one soul sand, both taken along with one trophy. Returns true only when a hunt echo was
     * handed out.
     */
    public static boolean tryRecoverHuntEcho(ServerLevel level, BlockPos altarPos, ItemStack trophy, ServerPlayer player) {
        if (!QuestService.isCompleted(player, ALTAR_QUEST)) {
            player.displayClientMessage(Component.translatable("message.megabic.echo_altar.recovery_locked"), false);
            return false;
        }
        if (!player.getAbilities().instabuild) {
            if (player.getInventory().countItem(Items.AMETHYST_SHARD) < 1
                    || player.getInventory().countItem(Items.SOUL_SAND) < 1) {
                player.displayClientMessage(Component.translatable("message.megabic.echo_altar.recovery_materials"), false);
                return false;
            }
            removeOne(player, Items.AMETHYST_SHARD);
            removeOne(player, Items.SOUL_SAND);
            trophy.consume(1, player);
        }
        ItemStack recovered = MegaBicContent.HUNT_ECHO.toStack();
        // A full inventory makes add fail, so the echo is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(recovered)) {
            player.drop(recovered, false);
        }
        level.sendParticles(ParticleTypes.SOUL, altarPos.getX() + 0.5D, altarPos.getY() + 1.0D,
                altarPos.getZ() + 0.5D, 18, 0.35D, 0.45D, 0.35D, 0.025D);
        level.playSound(null, altarPos, SoundEvents.SOUL_ESCAPE.value(), SoundSource.BLOCKS, 0.8F, 1.0F);
        player.displayClientMessage(Component.translatable("message.megabic.echo_altar.recovered"), false);
        return true;
    }

    /**
     * Checks run in a fixed order: not peaceful, the altar block still exists, no echo is active,
     * no reward is pending, the target is unlocked and its entity is registered. Only then is a
     * reward chest promised and the echo spawned. Every failure path returns false without
     * spawning.
     */
    public static boolean tryStart(ServerLevel level, BlockPos altarPos, int targetIndex, ServerPlayer player) {
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            player.displayClientMessage(Component.translatable("message.megabic.echo_altar.peaceful"), false);
            return false;
        }
        EchoAltarBlockEntity altar = getOrCreateAltar(level, altarPos);
        if (altar == null) {
            return false;
        }
        if (hasActiveEcho(level, altarPos, altar)) {
            player.displayClientMessage(Component.translatable("message.megabic.echo_altar.active"), false);
            return false;
        }
        if (hasPendingReward(level, altarPos)) {
            player.displayClientMessage(Component.translatable("message.megabic.echo_altar.pending_reward"), false);
            return false;
        }
        // Wraps the caller's index as targetName does, so the same index is stored on the echo and
        // used for naming.
        int normalizedIndex = Math.floorMod(targetIndex, TARGETS.size());
        Target target = TARGETS.get(normalizedIndex);
        if (target.requiredQuest() != null && !QuestService.isCompleted(player, target.requiredQuest())) {
            player.displayClientMessage(Component.translatable("message.megabic.echo_altar.target_locked",
                    targetName(normalizedIndex)), false);
            return false;
        }
        Optional<EntityType<?>> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(target.initialEntity());
        if (entityType.isEmpty()) {
            MegaBornInChaos.LOGGER.error("Echo Altar target is unavailable: {}", target.initialEntity());
            player.displayClientMessage(Component.translatable("message.megabic.echo_altar.missing"), false);
            return false;
        }

        // The reward id goes on the altar before spawning because configureEcho, run inside spawn,
        // copies altar.rewardId onto the new entity.
        UUID rewardId = UUID.randomUUID();
        altar.beginReward(rewardId);
        BossRewardChests.Reward promised = BossRewardChests.prepare(level, rewardKey(rewardId),
                altarPos.north(), REWARD_TABLE,
                QuestMarkerText.compose("container.megabic.echo_reward"));
        // When no chest can be promised, the reward is retired, so hasPendingReward will not block
        // the next attempt.
        if (!BossRewardChests.ready(promised)) {
            BossRewardChests.retire(level, rewardKey(rewardId));
            player.displayClientMessage(Component.translatable("message.megabic.echo_altar.no_space"), false);
            return false;
        }
        // EntityType.spawn runs the configure callback before adding the entity to the level, so
        // the entity already carries its echo data when onEntityJoined sees it. The first spawn
        // that yields a living entity ends the search.
        for (BlockPos offset : SPAWN_OFFSETS) {
            BlockPos spawnPos = altarPos.offset(offset);
            Entity spawned = entityType.get().spawn(
                    level,
                    entity -> configureEcho(entity, altarPos, player.getUUID(), normalizedIndex),
                    spawnPos,
                    MobSpawnType.TRIGGERED,
                    true,
                    false
            );
            if (spawned instanceof LivingEntity living) {
                // Attributes are scaled after the spawn, so the multipliers apply to the base
                // values the spawned entity ends up with.
                empower(living);
                nameEcho(living, normalizedIndex);
                altar.bind(living.getUUID());
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, living.getX(), living.getY() + 1.0D,
                        living.getZ(), 40, 1.0D, 1.0D, 1.0D, 0.04D);
                level.playSound(null, altarPos, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.BLOCKS, 1.0F, 0.7F);
                player.displayClientMessage(Component.translatable("message.megabic.echo_altar.started", targetName(normalizedIndex)), false);
                return true;
            }
        }
        // Every spawn spot failed, so the promised reward is retired to free the altar.
        BossRewardChests.retire(level, rewardKey(rewardId));
        player.displayClientMessage(Component.translatable("message.megabic.echo_altar.no_space"), false);
        return false;
    }

    /**
     * A non-final phase dying opens a transition instead of paying out; only the final phase
     * settles the reward, clears the altar binding and tells the owner.
     */
    public static void onEchoDefeated(LivingEntity defeated) {
        if (!(defeated.level() instanceof ServerLevel level) || !isEcho(defeated)) {
            return;
        }
        if (!isFinalPhase(defeated)) {
            beginTransition(level, defeated);
            return;
        }

        BlockPos altarPos = altarPos(defeated);
        // An echo without a stored reward id is still cleared, but no chest victory is recorded.
        if (defeated.getPersistentData().hasUUID(REWARD_ID)) {
            BossRewardChests.victory(level, rewardKey(defeated.getPersistentData().getUUID(REWARD_ID)));
        }
        clearActiveBinding(level, altarPos, defeated.getUUID());
        // Drops any transition still waiting on this altar so tick cannot refund a hunt that was
        // won.
        PENDING_TRANSITIONS.remove(new TransitionKey(level.dimension(), altarPos));
        notifyOwner(level, defeated, "message.megabic.echo_altar.reward_chest");
    }

    /**
     * An echo joining, for example from a chunk reload, only gets its reward ensured. Any other
     * entity matters only if it is a later phase of some target.
     */
    public static void onEntityJoined(ServerLevel level, LivingEntity joined) {
        if (isEcho(joined)) {
            ensureLegacyReward(level, joined);
            return;
        }
        ResourceLocation joinedId = entityId(joined);
        if (!isContinuation(joinedId)) {
            return;
        }

        // Prefer a nearby echo whose next phase is the entity that just joined.
        LivingEntity current = level.getEntitiesOfClass(LivingEntity.class, joined.getBoundingBox().inflate(PHASE_CLAIM_RADIUS),
                        candidate -> isEcho(candidate)
                                && !candidate.getPersistentData().getBoolean(PHASE_TRANSFERRED_KEY)
                                && joinedId.equals(nextPhase(entityId(candidate))))
                .stream()
                .min((left, right) -> Double.compare(left.distanceToSqr(joined), right.distanceToSqr(joined)))
                .orElse(null);
        // Passing the current echo lets transferEcho mark it as transferred, so its later removal
        // is ignored by onEntityLeft and beginTransition.
        if (current != null) {
            transferEcho(level, joined, altarPos(current), owner(current), targetIndex(current), current);
            return;
        }

        // Otherwise claim a transition left behind by an echo that has already been removed.
        Iterator<Map.Entry<TransitionKey, PendingTransition>> iterator = PENDING_TRANSITIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TransitionKey, PendingTransition> entry = iterator.next();
            PendingTransition pending = entry.getValue();
            // The joined entity must be the expected type in the same dimension and within 10
            // blocks of where the previous phase stood; an offset of 6 and 8 blocks gives 36 + 64
            // = 100 and is still accepted.
            if (pending.dimension().equals(level.dimension())
                    && pending.expectedEntity().equals(joinedId)
                    && pending.position().distSqr(joined.blockPosition()) <= 100.0D) {
                iterator.remove();
                transferEcho(level, joined, pending.altarPos(), pending.owner(), pending.targetIndex(), null);
                return;
            }
        }
    }

    /**
     * Unloading and dimension changes keep the echo alive elsewhere, so they are ignored. Other
     * removals, such as a phase discarding itself to become its next form, start a transition. A
     * final phase yields no next phase, so nothing is recorded for it.
     */
    public static void onEntityLeft(ServerLevel level, LivingEntity leaving) {
        if (!isEcho(leaving) || leaving.getPersistentData().getBoolean(PHASE_TRANSFERRED_KEY)) {
            return;
        }
        Entity.RemovalReason reason = leaving.getRemovalReason();
        if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER
                || reason == Entity.RemovalReason.CHANGED_DIMENSION) {
            return;
        }
        beginTransition(level, leaving);
    }

    /**
     * Pending transitions are held only in memory, so they are dropped here and never saved.
     */
    public static void reset() {
        PENDING_TRANSITIONS.clear();
    }

    /**
     * Expiry is strict: a transition opened at tick 1000 expires at 1200, survives tick 1200 and
     * is handled at tick 1201.
     */
    public static void tick(MinecraftServer server) {
        int now = server.getTickCount();
        Iterator<Map.Entry<TransitionKey, PendingTransition>> iterator = PENDING_TRANSITIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingTransition pending = iterator.next().getValue();
            if (pending.expiresAtTick() >= now) {
                continue;
            }
            iterator.remove();
            ServerLevel level = server.getLevel(pending.dimension());
            if (level == null) {
                continue;
            }
            EchoAltarBlockEntity altar = getOrCreateAltar(level, pending.altarPos());
            // A refund happens only while the altar is still bound to the vanished phase; a
            // handover rebinds the altar to the new entity and so prevents it.
            if (altar == null || !altar.isBoundTo(pending.previousEntity())) {
                continue;
            }
            // Retiring the promised reward keeps hasPendingReward from blocking the altar after
            // the refund.
            if (altar.rewardId() != null) {
                BossRewardChests.retire(level, rewardKey(altar.rewardId()));
            }
            altar.clear(pending.previousEntity());

            // The next phase never appeared: refund the hunt echo at the altar.
            ItemStack refund = MegaBicContent.HUNT_ECHO.toStack();
            level.addFreshEntity(new ItemEntity(level, pending.altarPos().getX() + 0.5D,
                    pending.altarPos().getY() + 1.2D, pending.altarPos().getZ() + 0.5D, refund));
            ServerPlayer owner = server.getPlayerList().getPlayer(pending.owner());
            if (owner != null) {
                owner.displayClientMessage(Component.translatable("message.megabic.echo_altar.phase_failed"), false);
            }
        }
    }

    /**
     * Works on the server every second game tick, and only for a live echo bound to this altar. An
     * echo 30 blocks east and 25 north is at 900 + 625 = 1525, more than 32 squared (1024), so it
     * is returned even if its height is fine.
     */
    public static void tickAltar(Level level, BlockPos altarPos, BlockState state, EchoAltarBlockEntity altar) {
        if (!(level instanceof ServerLevel serverLevel) || level.getGameTime() % 2L != 0L) {
            return;
        }
        UUID activeId = altar.activeEcho();
        if (activeId == null) {
            return;
        }
        Entity entity = serverLevel.getEntity(activeId);
        if (!(entity instanceof LivingEntity echo) || !echo.isAlive() || !isEchoAt(echo, altarPos)) {
            return;
        }
        // Gives echoes that predate reward tracking a reward id while they are loaded.
        ensureLegacyReward(serverLevel, echo);

        double centerX = altarPos.getX() + 0.5D;
        double centerY = altarPos.getY() + 1.0D;
        double centerZ = altarPos.getZ() + 0.5D;
        double deltaX = echo.getX() - centerX;
        double deltaZ = echo.getZ() - centerZ;
        if (deltaX * deltaX + deltaZ * deltaZ <= CONTAINMENT_RADIUS * CONTAINMENT_RADIUS
                && Math.abs(echo.getY() - centerY) <= CONTAINMENT_VERTICAL) {
            return;
        }

        // The search starts one block above the altar; when no spot is found the echo is left
        // where it is.
        Vec3 destination = findSafeReturn(serverLevel, echo, altarPos.above());
        if (destination == null) {
            return;
        }
        // Velocity is zeroed and fall distance reset so the teleport carries no momentum or
        // built-up fall damage.
        echo.teleportTo(destination.x(), destination.y(), destination.z());
        echo.setDeltaMovement(Vec3.ZERO);
        echo.fallDistance = 0.0F;
    }

    /**
     * Level.getEntity finds only loaded entities, so a bound echo in an unloaded chunk still
     * counts as active and blocks a new hunt.
     */
    private static boolean hasActiveEcho(ServerLevel level, BlockPos altarPos, EchoAltarBlockEntity altar) {
        UUID activeId = altar.activeEcho();
        if (activeId != null) {
            Entity active = level.getEntity(activeId);
            if (active == null) {
                return true;
            }
            if (active instanceof LivingEntity living && living.isAlive() && isEchoAt(living, altarPos)) {
                return true;
            }
            // The bound entity is dead or no longer an echo of this altar, so the stale binding is
            // cleared before the wider search.
            altar.clear(activeId);
        }
        // Echoes spawned before the altar tracked its binding are found by searching around it.
        LivingEntity legacyEcho = level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(altarPos).inflate(LEGACY_SEARCH_RADIUS),
                        candidate -> candidate.isAlive() && isEchoAt(candidate, altarPos))
                .stream()
                .findFirst()
                .orElse(null);
        // A found echo is bound so later checks can look it up by UUID.
        if (legacyEcho != null) {
            altar.bind(legacyEcho.getUUID());
            return true;
        }
        return false;
    }

    /**
     * Reward keys look like "echo/" followed by the UUID; the same key has to be used for prepare,
     * victory and retire.
     */
    private static String rewardKey(UUID id) {
        return "echo/" + id;
    }

    /**
     * Reuses the altar's reward id, or creates one, then prepares the chest and stamps the id on
     * the echo; later calls return at the first check.
     */
    private static void ensureLegacyReward(ServerLevel level, LivingEntity echo) {
        if (echo.getPersistentData().hasUUID(REWARD_ID)) {
            return;
        }
        BlockPos altarPos = altarPos(echo);
        EchoAltarBlockEntity altar = getOrCreateAltar(level, altarPos);
        if (altar == null) {
            return;
        }
        if (altar.rewardId() == null) {
            altar.beginReward(UUID.randomUUID());
        }
        BossRewardChests.prepare(level, rewardKey(altar.rewardId()), altarPos.north(), REWARD_TABLE,
                QuestMarkerText.compose("container.megabic.echo_reward"));
        echo.getPersistentData().putUUID(REWARD_ID, altar.rewardId());
    }

    /**
     * A tracked reward counts as pending unless it is retired. If it is terminal, it still counts
     * while its chest spot is unloaded or holds any non-air block. For example, a terminal reward
     * whose chest was emptied and broken to air no longer blocks.
     */
    private static boolean hasPendingReward(ServerLevel level, BlockPos altarPos) {
        EchoAltarBlockEntity altar = getOrCreateAltar(level, altarPos);
        if (altar != null && altar.rewardId() != null) {
            BossRewardChests.Reward reward = BossRewardChests.get(level).reward(rewardKey(altar.rewardId()));
            if (reward != null && reward.phase() != BossRewardChests.Phase.RETIRED && (!reward.terminal()
                    || reward.position() != null && (!level.hasChunkAt(reward.position())
                    || !level.getBlockState(reward.position()).isAir()))) {
                return true;
            }
        }
        // Also treat an unclaimed, named reward chest next to the altar as pending.
        return REWARD_OFFSETS.stream()
                .map(altarPos::offset)
                .map(level::getBlockEntity)
                .filter(ChestBlockEntity.class::isInstance)
                .map(ChestBlockEntity.class::cast)
                .anyMatch(chest -> chest.hasCustomName()
                        && Component.translatable("container.megabic.echo_reward").equals(chest.getCustomName()));
    }

    /**
     * Nothing is recorded if the echo already handed over, is in its final phase or has no owner.
     * The record keeps the echo's last block position for the distance check and its UUID for the
     * altar-binding check in tick.
     */
    private static void beginTransition(ServerLevel level, LivingEntity current) {
        if (current.getPersistentData().getBoolean(PHASE_TRANSFERRED_KEY)) {
            return;
        }
        ResourceLocation expected = nextPhase(entityId(current));
        if (expected == null || !current.getPersistentData().hasUUID(OWNER_KEY)) {
            return;
        }
        BlockPos altarPos = altarPos(current);
        PENDING_TRANSITIONS.put(new TransitionKey(level.dimension(), altarPos),
                new PendingTransition(level.dimension(), altarPos, current.getPersistentData().getUUID(OWNER_KEY),
                        targetIndex(current), expected, current.blockPosition().immutable(),
                        current.getUUID(), level.getServer().getTickCount() + TRANSITION_WINDOW_TICKS));
    }

    /**
     * The previous phase is null when a stored transition is claimed after it was removed. The
     * next entity is reconfigured, which also clears any transferred flag it carries, then
     * empowered and named. It gets intro protection and is bound to the altar, which is what stops
     * tick from refunding the hunt.
     */
    private static void transferEcho(ServerLevel level, LivingEntity next, BlockPos altarPos, UUID owner,
                                      int targetIndex, LivingEntity previous) {
        if (previous != null) {
            previous.getPersistentData().putBoolean(PHASE_TRANSFERRED_KEY, true);
        }
        BossVictoryService.transferParticipation(previous, next);
        configureEcho(next, altarPos, owner, targetIndex);
        empower(next);
        nameEcho(next, targetIndex);
        BossPhaseIntroductionService.begin(next, PHASE_INTRO_PROTECTION_TICKS);
        EchoAltarBlockEntity altar = getOrCreateAltar(level, altarPos);
        if (altar != null) {
            altar.bind(next.getUUID());
        }
        PENDING_TRANSITIONS.remove(new TransitionKey(level.dimension(), altarPos));
    }

    /**
     * Runs inside the spawn callback and on every handover. The reward id is copied only when the
     * altar still exists and has one. The stored index is wrapped into range, and mobs are kept
     * from despawning and homed within the containment radius.
     */
    private static void configureEcho(Entity entity, BlockPos altarPos, UUID owner, int targetIndex) {
        entity.getPersistentData().putBoolean(ECHO_KEY, true);
        if (entity.level() instanceof ServerLevel level) {
            EchoAltarBlockEntity altar = getOrCreateAltar(level, altarPos);
            if (altar != null && altar.rewardId() != null) {
                entity.getPersistentData().putUUID(REWARD_ID, altar.rewardId());
            }
        }
        entity.getPersistentData().putLong(ALTAR_POS_KEY, altarPos.asLong());
        entity.getPersistentData().putUUID(OWNER_KEY, owner);
        entity.getPersistentData().putInt(TARGET_INDEX_KEY, Math.floorMod(targetIndex, TARGETS.size()));
        entity.getPersistentData().remove(PHASE_TRANSFERRED_KEY);
        if (entity instanceof Mob mob) {
            mob.setPersistenceRequired();
            mob.restrictTo(altarPos, CONTAINMENT_RADIUS);
        }
    }

    /**
     * The visible name wraps the target's translated name, so every phase of one hunt shows the
     * same label.
     */
    private static void nameEcho(LivingEntity living, int targetIndex) {
        living.setCustomName(Component.translatable("entity.megabic.echo_name", targetName(targetIndex)));
        living.setCustomNameVisible(true);
    }

    /**
     * Base max health 100 becomes 135 and base 10 becomes max(20, 13.5) = 20. Base attack 5
     * becomes 6 and base 1 becomes 2, and armor gains 4. Health is then set to the new maximum so
     * the echo starts full.
     */
    private static void empower(LivingEntity living) {
        scaleBaseAttribute(living, Attributes.MAX_HEALTH, 1.35D, 20.0D);
        scaleBaseAttribute(living, Attributes.ATTACK_DAMAGE, 1.20D, 2.0D);
        addBaseAttribute(living, Attributes.ARMOR, 4.0D);
        living.setHealth(living.getMaxHealth());
    }

    /**
     * Entities without the attribute are left unchanged.
     */
    private static void scaleBaseAttribute(LivingEntity living, Holder<Attribute> attribute, double multiplier, double minimum) {
        AttributeInstance instance = living.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(Math.max(minimum, instance.getBaseValue() * multiplier));
        }
    }

    private static void addBaseAttribute(LivingEntity living, Holder<Attribute> attribute, double addition) {
        AttributeInstance instance = living.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(instance.getBaseValue() + addition);
        }
    }

    /**
     * Takes one item from the first matching slot in slot order; the caller has already checked
     * that at least one exists.
     */
    private static void removeOne(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                stack.shrink(1);
                player.getInventory().setChanged();
                return;
            }
        }
    }

    /**
     * Radius 0 tests only the anchor column. Radius r visits the cells whose larger axis offset
     * equals r, so r = 1 gives 8 cells. The floor below the feet must have a sturdy top face, and
     * the echo's box, moved to the block centre, must collide with nothing.
     */
    private static Vec3 findSafeReturn(ServerLevel level, LivingEntity echo, BlockPos anchor) {
        // Search outward ring by ring for a sturdy floor with room for the echo.
        for (int radius = 0; radius <= SAFE_RETURN_SEARCH_RADIUS; radius++) {
            for (int offsetX = -radius; offsetX <= radius; offsetX++) {
                for (int offsetZ = -radius; offsetZ <= radius; offsetZ++) {
                    if (radius > 0 && Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != radius) {
                        continue;
                    }
                    for (int offsetY : SAFE_RETURN_Y_OFFSETS) {
                        BlockPos feet = anchor.offset(offsetX, offsetY, offsetZ);
                        BlockPos support = feet.below();
                        if (!level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) {
                            continue;
                        }
                        double x = feet.getX() + 0.5D;
                        double y = feet.getY();
                        double z = feet.getZ() + 0.5D;
                        AABB movedBounds = echo.getBoundingBox()
                                .move(x - echo.getX(), y - echo.getY(), z - echo.getZ());
                        if (level.noCollision(echo, movedBounds)) {
                            return new Vec3(x, y, z);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A missing block entity is recreated only while the block is still an echo altar; otherwise
     * null, which every caller treats as having no altar.
     */
    private static EchoAltarBlockEntity getOrCreateAltar(ServerLevel level, BlockPos altarPos) {
        BlockEntity existing = level.getBlockEntity(altarPos);
        if (existing instanceof EchoAltarBlockEntity altar) {
            return altar;
        }
        BlockState state = level.getBlockState(altarPos);
        if (!state.is(MegaBicContent.ECHO_ALTAR.get())) {
            return null;
        }
        EchoAltarBlockEntity createdAltar = new EchoAltarBlockEntity(altarPos, state);
        level.setBlockEntity(createdAltar);
        return createdAltar;
    }

    private static void clearActiveBinding(ServerLevel level, BlockPos altarPos, UUID entityId) {
        EchoAltarBlockEntity altar = getOrCreateAltar(level, altarPos);
        if (altar != null) {
            altar.clear(entityId);
        }
    }

    /**
     * Returns null for non-echoes. Uses the bestiary entry's id, title and portrait when one
     * exists, and falls back to the entity id and display name otherwise. The last flag is true
     * only for boss-rank entries in their final phase.
     */
    static BossVictoryService.Descriptor victoryDescriptor(LivingEntity entity) {
        if (!isEcho(entity)) {
            return null;
        }
        BestiaryEntryDefinition entry = BestiaryEntryRepository.encounter(entity).orElse(null);
        boolean boss = entry != null && entry.rank().equals("boss");
        return new BossVictoryService.Descriptor(
                entry == null ? entityId(entity).toString() : entry.id().toString(),
                entry == null ? QuestMarkerText.fromComponent(entity.getDisplayName())
                        : QuestMarkerText.compose(entry.titleKey()),
                entry == null || entry.portrait() == null ? "" : entry.portrait().toString(),
                boss && isFinalPhase(entity)
        );
    }

    public static boolean isEcho(Entity entity) {
        return entity.getPersistentData().getBoolean(ECHO_KEY);
    }

    /**
     * The contains check keeps entities that never stored an altar position from matching through
     * a default value.
     */
    private static boolean isEchoAt(Entity entity, BlockPos altarPos) {
        return isEcho(entity)
                && entity.getPersistentData().contains(ALTAR_POS_KEY)
                && altarPos.equals(BlockPos.of(entity.getPersistentData().getLong(ALTAR_POS_KEY)));
    }

    /**
     * An entity matching no target (index -1) counts as final, so its death pays out instead of
     * waiting for a phase that cannot come.
     */
    private static boolean isFinalPhase(LivingEntity entity) {
        int targetIndex = targetIndex(entity);
        return targetIndex < 0 || TARGETS.get(targetIndex).finalEntity().equals(entityId(entity));
    }

    /**
     * The stored index is trusted only when that target lists this entity type. Otherwise the
     * first target listing it wins, and -1 means none does.
     */
    private static int targetIndex(LivingEntity entity) {
        int stored = entity.getPersistentData().getInt(TARGET_INDEX_KEY);
        if (stored >= 0 && stored < TARGETS.size()
                && TARGETS.get(stored).phases().contains(entityId(entity))) {
            return stored;
        }
        ResourceLocation entityId = entityId(entity);
        for (int index = 0; index < TARGETS.size(); index++) {
            if (TARGETS.get(index).phases().contains(entityId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the entry after the current id in the first target that has one, so lifestealer
     * gives lifestealer_true_form and lord_pumpkinhead_head gives null.
     */
    private static ResourceLocation nextPhase(ResourceLocation current) {
        for (Target target : TARGETS) {
            int index = target.phases().indexOf(current);
            if (index >= 0 && index + 1 < target.phases().size()) {
                return target.phases().get(index + 1);
            }
        }
        return null;
    }

    /**
     * Only positions after the first count, so an entity that opens a hunt is never claimed as a
     * continuation.
     */
    private static boolean isContinuation(ResourceLocation entityId) {
        return TARGETS.stream().anyMatch(target -> target.phases().indexOf(entityId) > 0);
    }

    private static BlockPos altarPos(Entity entity) {
        return BlockPos.of(entity.getPersistentData().getLong(ALTAR_POS_KEY));
    }

    private static UUID owner(Entity entity) {
        return entity.getPersistentData().getUUID(OWNER_KEY);
    }

    private static ResourceLocation entityId(Entity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
    }

    /**
     * The message reaches the owner only when they are online on this server.
     */
    private static void notifyOwner(ServerLevel level, LivingEntity defeated, String translationKey) {
        if (!defeated.getPersistentData().hasUUID(OWNER_KEY)) {
            return;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(defeated.getPersistentData().getUUID(OWNER_KEY));
        if (owner != null) {
            owner.displayClientMessage(Component.translatable(translationKey), false);
        }
    }

    /**
     * Entity paths are resolved in the born_in_chaos_v1 namespace, and the translation key becomes
     * "echo_target.megabic." plus the suffix.
     */
    private static Target target(String translationSuffix, ResourceLocation requiredQuest, String... entityPaths) {
        return new Target(Arrays.stream(entityPaths)
                .map(EchoHuntService::bic)
                .toList(), "echo_target.megabic." + translationSuffix, requiredQuest);
    }

    private static ResourceLocation bic(String path) {
        return ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", path);
    }

    private static ResourceLocation megabic(String path) {
        return ResourceLocation.fromNamespaceAndPath("megabic", path);
    }

    private record TransitionKey(ResourceKey<Level> dimension, BlockPos altarPos) {
    }

    /**
     * The position is where the previous phase last stood, used for the 10-block claim check, and
     * expiresAtTick is a server tick count compared in tick.
     */
    private record PendingTransition(ResourceKey<Level> dimension, BlockPos altarPos, UUID owner, int targetIndex,
                                     ResourceLocation expectedEntity, BlockPos position, UUID previousEntity,
                                     int expiresAtTick) {
    }

    /**
     * Each phases list is in order from first to final form; initialEntity and finalEntity read
     * its ends, and every entry in TARGETS lists at least one entity.
     */
    private record Target(List<ResourceLocation> phases, String translationKey, ResourceLocation requiredQuest) {
        private ResourceLocation initialEntity() {
            return phases.getFirst();
        }

        private ResourceLocation finalEntity() {
            return phases.getLast();
        }
    }
}
