/*
 * A stationary, invulnerable, never-despawning NPC stands at a home block and, when given a
 * workplace, loops through randomly chosen work clips with timed sounds. configure applies a
 * role's name, items and work animation and moves the mob back home only when something changed.
 * The server tick either keeps the mob facing a conversing player or runs performWorkAnimation.
 * Work kind, clip index and clip start live in synced entity data, so the client sees the values
 * that actionClip and actionTime read. Save data keeps the clip timing, workplace and home, and
 * loading rebuilds the role-derived appearance from NpcRoleRegistry.
 */
package com.elneren.megacore.npc;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class SurvivorNpcEntity extends PathfinderMob implements NpcDialogueBody {
    private static final String ROLE_TAG = "MegaCoreNpcRole";
    private static final String HOME_TAG = "MegaCoreNpcHome";
    private static final EntityDataAccessor<String> ROLE =
            SynchedEntityData.defineId(SurvivorNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> VISUAL_VARIANT =
            SynchedEntityData.defineId(SurvivorNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WORK =
            SynchedEntityData.defineId(SurvivorNpcEntity.class, EntityDataSerializers.INT);
    /**
     * ACTION is an index into the clip list of the current work's NpcActionSet, with -1 meaning no
     * clip is running; ACTION_START is the game time the running clip began.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(SurvivorNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> ACTION_START =
            SynchedEntityData.defineId(SurvivorNpcEntity.class, EntityDataSerializers.LONG);
    /**
     * Server-side game time before which no new clip may start; it is saved with the entity.
     */
    private long nextActionAt;
    private int workSoundCount;
    public int workSoundCount() { return workSoundCount; }
    /**
     * Last clip index picked, so the next pick can avoid repeating it.
     */
    private int previousAction = -1;
    private NpcWorkplace workplace;
    private BlockPos home;
    private NpcWorkAnimation workAnimation = NpcWorkAnimation.IDLE;
    /**
     * The player the NPC is facing during a conversation, and the ticks left before that attention
     * lapses on its own.
     */
    private UUID attentionPlayer;
    private int attentionTicks;

    public SurvivorNpcEntity(EntityType<? extends SurvivorNpcEntity> type, Level level) {
        super(type, level);
        this.setCanPickUpLoot(false);
        this.setPersistenceRequired();
        this.setInvulnerable(true);
    }

    /**
     * Zero movement speed and the empty registerGoals keep the mob from walking; position and gaze
     * are set directly in configure and tick.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, "");
        builder.define(VISUAL_VARIANT, 0);
        builder.define(WORK, NpcWorkAnimation.IDLE.ordinal());
        builder.define(ACTION, -1);
        builder.define(ACTION_START, 0L);
    }

    @Override
    protected void registerGoals() {
    }

    public void configure(NpcRole role, BlockPos home, float yaw) {
        configure(role, home, yaw, null);
    }

    /**
     * The workplace is stored before the role check, so a rejected role still leaves the new
     * workplace in place. Name and item comparisons skip updates that would change nothing, so
     * calling this again with the same arguments leaves the mob as it is.
     */
    public void configure(NpcRole role, BlockPos home, float yaw, NpcWorkplace workplace) {
        this.workplace = workplace;
        if (!role.usesPlayerSkin()) {
            throw new IllegalArgumentException("Native NPC role requires its own body: " + role.id());
        }
        boolean roleChanged = !role.id().equals(roleId());
        boolean homeChanged = this.home == null || !this.home.equals(home);
        // With the same role and home, the mob is still relocated if it has drifted: a squared
        // distance above 1.0 from the home block centre means more than one block away.
        boolean relocate = roleChanged || homeChanged
                || distanceToSqr(home.getX() + 0.5, home.getY(), home.getZ() + 0.5) > 1.0;
        this.home = home.immutable();
        entityData.set(ROLE, role.id().toString());
        entityData.set(VISUAL_VARIANT, role.visualVariant());
        workAnimation = workplace == null ? role.workAnimation() : workplace.animation();
        Component expectedName = Component.translatable(role.nameKey());
        if (!expectedName.equals(getCustomName())) {
            setCustomName(expectedName);
        }
        setCustomNameVisible(true);
        net.minecraft.world.item.ItemStack expectedItem = role.heldItem();
        if (!net.minecraft.world.item.ItemStack.isSameItemSameComponents(getMainHandItem(), expectedItem)) {
            setItemInHand(InteractionHand.MAIN_HAND, expectedItem.copy());
        }
        // A BREW workplace gets a glass bottle and a HAMMER workplace an iron ingot; without a
        // workplace the offhand is emptied. With a workplace, workAnimation equals
        // workplace.animation(), so both tests read the same value.
        net.minecraft.world.item.ItemStack offhand = workplace != null
                && workplace.animation() == NpcWorkAnimation.BREW
                ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GLASS_BOTTLE)
                : workplace != null && workAnimation == NpcWorkAnimation.HAMMER
                ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_INGOT)
                : net.minecraft.world.item.ItemStack.EMPTY;
        if (!net.minecraft.world.item.ItemStack.isSameItemSameComponents(getOffhandItem(), offhand)) {
            setItemInHand(InteractionHand.OFF_HAND, offhand);
        }
        if (relocate) {
            // Relocation cancels any running clip and delays the first new one by 30 to 94 ticks,
            // since nextInt(65) yields 0 to 64.
            nextActionAt = level().getGameTime() + 30L + getRandom().nextInt(65);
            entityData.set(ACTION, -1);
            moveTo(home.getX() + 0.5, NpcWorkplace.feetY(level(), home), home.getZ() + 0.5, yaw, 0.0F);
            setYHeadRot(yaw);
            setYBodyRot(yaw);
        }
        restrictTo(home, 1);
    }
    public NpcWorkplace workplace() { return workplace; }

    public NpcWorkAnimation activeWorkAnimation() {
        // WORK holds an ordinal written by this class, so it maps straight back into the enum.
        return NpcWorkAnimation.values()[entityData.get(WORK)];
    }

    public int actionIndex() { return entityData.get(ACTION); }

    /**
     * Ticks since the clip began plus the partial tick, never negative; a start at 100, game time
     * 103 and partial 0.5 give 3.5.
     */
    public float actionTime(float partialTick) {
        return Math.max(0.0F, level().getGameTime() - entityData.get(ACTION_START) + partialTick);
    }

    public NpcActionSet.Clip actionClip() {
        NpcActionSet set = NpcActionSet.forWork(activeWorkAnimation());
        int index = actionIndex();
        // Null when the work kind has no action set, no clip is running (-1), or the index is past
        // the end of the list.
        return set == null || index < 0 || index >= set.clips().size() ? null : set.clips().get(index);
    }

    @Override
    public ResourceLocation roleId() {
        return ResourceLocation.tryParse(entityData.get(ROLE));
    }

    @Override
    public Entity npcEntity() {
        return this;
    }

    public int visualVariant() {
        return entityData.get(VISUAL_VARIANT);
    }

    public BlockPos home() {
        return home;
    }

    @Override
    public void beginConversation(ServerPlayer player) {
        attentionPlayer = player.getUUID();
        attentionTicks = 600;
        entityData.set(WORK, NpcWorkAnimation.IDLE.ordinal());
        entityData.set(ACTION, -1);
        nextActionAt = level().getGameTime() + 45L;
        stopUsingItem();
        getNavigation().stop();
        lookAtPlayer(player);
    }

    @Override
    public void endConversation(ServerPlayer player) {
        // Only the player holding attention can end it; calls for anyone else are ignored.
        if (!player.getUUID().equals(attentionPlayer)) return;
        attentionPlayer = null;
        attentionTicks = 0;
        performWorkAnimation();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (!hasPose(Pose.STANDING)) setPose(Pose.STANDING);
        setShiftKeyDown(false);
        if (attentionTicks > 0 && attentionPlayer != null) {
            --attentionTicks;
            ServerPlayer player = level().getServer().getPlayerList().getPlayer(attentionPlayer);
            if (player != null && player.level() == level() && distanceToSqr(player) <= 64.0) {
                stopUsingItem();
                lookAtPlayer(player);
                return;
            }
        }
        attentionPlayer = null;
        attentionTicks = 0;
        performWorkAnimation();
    }

    private void lookAtPlayer(ServerPlayer player) {
        getLookControl().setLookAt(player, 45.0F, 45.0F);
    }

    /**
     * With a workplace whose target block is air, the NPC goes idle and waits 40 ticks. Otherwise
     * it faces the workplace. It then plays the running clip's sounds and ends the clip when its
     * duration is up, or picks a new clip once nextActionAt is reached.
     */
    private void performWorkAnimation() {
        if (home == null) return;
        if (workplace != null && level().getBlockState(workplace.target()).isAir()) {
            entityData.set(WORK, NpcWorkAnimation.IDLE.ordinal());
            entityData.set(ACTION, -1);
            nextActionAt = level().getGameTime() + 40L;
            stopUsingItem();
            return;
        }
        float yaw = workplace == null ? getYRot() : workplace.yaw(home);
        if (workplace != null) {
            setYRot(yaw);
            setYBodyRot(yaw);
            setYHeadRot(yaw);
        }
        entityData.set(WORK, workplace == null
                ? NpcWorkAnimation.IDLE.ordinal() : workAnimation.ordinal());
        double radians = Math.toRadians(yaw);
        // Without a workplace, the gaze point is 1.5 blocks ahead along the yaw; yaw 0 gives sin 0
        // and cos 1, so the point lies 1.5 blocks toward +Z.
        double targetX = getX() - Math.sin(radians) * 1.5;
        double targetZ = getZ() + Math.cos(radians) * 1.5;
        if (workplace != null) {
            targetX = workplace.target().getX() + 0.5;
            targetZ = workplace.target().getZ() + 0.5;
        }
        getLookControl().setLookAt(targetX,
                workplace == null ? home.getY() + 0.75 : workplace.target().getY() + 0.9, targetZ, 20.0F, 30.0F);
        stopUsingItem();

        NpcActionSet set = workplace == null ? null : NpcActionSet.forWork(workAnimation);
        // Only a workplace supplies clips, so without one no action runs.
        if (set == null) {
            entityData.set(ACTION, -1);
            return;
        }
        long now = level().getGameTime();
        NpcActionSet.Clip clip = actionClip();
        if (clip != null) {
            // A sound plays on the tick whose elapsed count equals its event tick; the sound id is
            // parsed and looked up in the sound registry, and the sound plays at the workplace
            // target.
            int elapsed = (int) (now - entityData.get(ACTION_START));
            for (NpcActionSet.Sound event : clip.sounds()) {
                if (elapsed == event.tick()) {
                    ++workSoundCount;
                    net.minecraft.sounds.SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(
                            ResourceLocation.parse(event.id()));
                    level().playSound(null, workplace.target(), sound, SoundSource.NEUTRAL,
                            event.volume(), event.pitch());
                }
            }
            if (elapsed >= clip.duration()) {
                entityData.set(ACTION, -1);
                // Rest time lies between restMin and restMax inclusive: restMin 20 and restMax 60
                // give 20 plus nextInt(41), so 20 to 60 ticks.
                nextActionAt = now + set.restMin()
                        + getRandom().nextInt(set.restMax() - set.restMin() + 1);
            }
            return;
        }
        if (now < nextActionAt) return;

        int index = getRandom().nextInt(set.clips().size());
        // A repeat shifts to the next index, wrapping around; with 3 clips and previous 2, a roll
        // of 2 becomes 0. A set with one clip always yields 0.
        if (index == previousAction) index = (index + 1) % set.clips().size();
        previousAction = index;
        entityData.set(ACTION_START, now);
        entityData.set(ACTION, index);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!level().isClientSide && player instanceof ServerPlayer serverPlayer) {
            NpcInteractionService.open(serverPlayer, this);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /**
     * Not pushable, pushes nothing, never despawns and cannot be leashed, so the mob stays at its
     * home.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString(ROLE_TAG, entityData.get(ROLE));
        tag.putInt("NpcAction", actionIndex());
        tag.putLong("NpcActionStart", entityData.get(ACTION_START));
        tag.putLong("NpcNextAction", nextActionAt);
        tag.putInt("NpcPreviousAction", previousAction);
        if (workplace != null) {
            tag.put("MegaCoreNpcWorkplace", workplace.save());
        }
        if (home != null) tag.putLong(HOME_TAG, home.asLong());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(ROLE, tag.getString(ROLE_TAG));
        // A missing action key yields -1 (no clip); the other missing keys read as 0.
        entityData.set(ACTION, tag.contains("NpcAction") ? tag.getInt("NpcAction") : -1);
        entityData.set(ACTION_START, tag.getLong("NpcActionStart"));
        nextActionAt = tag.getLong("NpcNextAction");
        previousAction = tag.getInt("NpcPreviousAction");
        workplace = tag.contains("MegaCoreNpcWorkplace")
                ? NpcWorkplace.load(tag.getCompound("MegaCoreNpcWorkplace")) : null;
        if (tag.contains(HOME_TAG)) {
            home = BlockPos.of(tag.getLong(HOME_TAG));
            restrictTo(home, 1);
        }
        // If the role id is not registered, the variant, WORK value, name and items keep whatever
        // they held before loading.
        NpcRoleRegistry.find(roleId()).ifPresent(role -> {
            entityData.set(VISUAL_VARIANT, role.visualVariant());
            workAnimation = workplace == null ? role.workAnimation() : workplace.animation();
            setCustomName(Component.translatable(role.nameKey()));
            setCustomNameVisible(true);
            entityData.set(WORK, workplace == null
                    ? NpcWorkAnimation.IDLE.ordinal() : workAnimation.ordinal());
            setItemInHand(InteractionHand.MAIN_HAND, role.heldItem().copy());
            setItemInHand(InteractionHand.OFF_HAND, workplace != null
                    && workAnimation == NpcWorkAnimation.BREW
                    ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GLASS_BOTTLE)
                    : workplace != null && workAnimation == NpcWorkAnimation.HAMMER
                    ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_INGOT)
                    : net.minecraft.world.item.ItemStack.EMPTY);
        });
    }
}
