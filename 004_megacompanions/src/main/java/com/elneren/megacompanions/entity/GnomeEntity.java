/*
 * Defines a tameable gnome mob that acts either as a guard or carrier companion or, once given a
 * role id, as a fixed quest NPC. Quest NPCs are set up through configureQuestNpc, which pins them
 * to a home block and a facing. Each server tick then keeps them there, turns them toward a
 * talking player while a conversation lasts, and otherwise cycles randomly chosen workshop motions
 * aimed at an optional work block. Visual role, tool, work state and the current motion with its
 * start tick are held in synched entity data. Quest fields are saved to NBT only when a role is
 * set and restored from it.
 */
package com.elneren.megacompanions.entity;

import com.elneren.megacompanions.MegaCompanions;
import com.elneren.megacompanions.api.CompanionVisualRole;
import com.elneren.megacompanions.api.CompanionWorkTool;
import com.elneren.megacompanions.api.CompanionWorkVisualState;
import com.elneren.megacompanions.api.GnomeWorkshopMotion;
import com.elneren.megacompanions.runtime.CompanionService;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GnomeEntity extends TamableAnimal {
    private static final String NPC_ROLE_TAG = "MegaCompanionsNpcRole";
    private static final String NPC_HOME_TAG = "MegaCompanionsNpcHome";
    private static final String NPC_VISUAL_ROLE_TAG = "MegaCompanionsNpcVisualRole";
    private static final String NPC_WORK_TOOL_TAG = "MegaCompanionsNpcWorkTool";
    /**
     * Shared by every gnome, so a failing weapon hook is logged once per item id across all
     * instances, not once per entity.
     */
    private static final Set<ResourceLocation> INCOMPATIBLE_WEAPON_HOOKS = ConcurrentHashMap.newKeySet();
    private static final EntityDataAccessor<Integer> VISUAL_ROLE = SynchedEntityData.defineId(GnomeEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WORK_VISUAL_STATE = SynchedEntityData.defineId(GnomeEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WORK_TOOL = SynchedEntityData.defineId(GnomeEntity.class,
            EntityDataSerializers.INT);
    /**
     * An empty string means the gnome is an ordinary companion; isQuestNpc and every quest-only
     * branch test for a non-blank value here.
     */
    private static final EntityDataAccessor<String> NPC_ROLE = SynchedEntityData.defineId(GnomeEntity.class,
            EntityDataSerializers.STRING);
    /**
     * Holds the index of the running workshop motion, or -1 when none is running.
     */
    private static final EntityDataAccessor<Integer> NPC_ACTION = SynchedEntityData.defineId(GnomeEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> NPC_ACTION_START = SynchedEntityData.defineId(GnomeEntity.class,
            EntityDataSerializers.LONG);

    private long npcNextAction;
    /**
     * Starts at -1, so the first motion chosen is never shifted by the no-repeat rule in
     * tickNpcAction.
     */
    private int npcPreviousAction = -1;
    private BlockPos npcHome;
    private BlockPos npcWorkTarget;
    /**
     * While attentionTicks is above zero, this player's UUID is looked up each tick to decide
     * whether the gnome stays turned toward them.
     */
    private UUID attentionPlayer;
    private int attentionTicks;

    public GnomeEntity(EntityType<? extends GnomeEntity> type, Level level) {
        super(type, level);
        this.setCanPickUpLoot(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.FOLLOW_RANGE, 24.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VISUAL_ROLE, CompanionVisualRole.GUARD.networkId());
        builder.define(WORK_VISUAL_STATE, CompanionWorkVisualState.IDLE.networkId());
        builder.define(WORK_TOOL, CompanionWorkTool.DEFAULT.networkId());
        builder.define(NPC_ROLE, "");
        builder.define(NPC_ACTION, -1);
        builder.define(NPC_ACTION_START, 0L);
    }

    @Override
    protected void registerGoals() {
        // FloatGoal takes priority 1, so swimming comes before melee (2) and both look goals (7
        // and 8).
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, true));
        // Both look goals are wrapped so that a gnome busy at work keeps its head on the workplace
        // instead of turning toward nearby players or looking around at random.
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F) {
            @Override
            public boolean canUse() {
                return !hasWorkFocus() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !hasWorkFocus() && super.canContinueToUse();
            }
        });
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this) {
            @Override
            public boolean canUse() {
                return !hasWorkFocus() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !hasWorkFocus() && super.canContinueToUse();
            }
        });

        this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
    }

    /**
     * True only for a role other than GUARD and CARRIER whose work state is not IDLE; guards and
     * carriers never lose their look goals this way.
     */
    private boolean hasWorkFocus() {
        return workVisualState() != CompanionWorkVisualState.IDLE
                && visualRole() != CompanionVisualRole.GUARD
                && visualRole() != CompanionVisualRole.CARRIER;
    }

    public boolean isCarrierRole() {
        return visualRole() == CompanionVisualRole.CARRIER;
    }

    public void setCarrierRole(boolean carrierRole) {
        setVisualRole(carrierRole ? CompanionVisualRole.CARRIER : CompanionVisualRole.GUARD);
    }

    public CompanionVisualRole visualRole() {
        return CompanionVisualRole.byNetworkId(this.entityData.get(VISUAL_ROLE));
    }

    /**
     * Leaving the GUARD role drops any current target and aggression at once, because canAttack
     * and doHurtTarget refuse to fight outside that role anyway.
     */
    public void setVisualRole(CompanionVisualRole visualRole) {
        this.entityData.set(VISUAL_ROLE, visualRole.networkId());
        if (visualRole != CompanionVisualRole.GUARD) {
            setTarget(null);
            setAggressive(false);
        }
    }

    public CompanionWorkVisualState workVisualState() {
        return CompanionWorkVisualState.byNetworkId(this.entityData.get(WORK_VISUAL_STATE));
    }

    public void setWorkVisualState(CompanionWorkVisualState state) {
        this.entityData.set(WORK_VISUAL_STATE, state.networkId());
    }

    public CompanionWorkTool workTool() {
        return CompanionWorkTool.byNetworkId(this.entityData.get(WORK_TOOL));
    }

    public void setWorkTool(CompanionWorkTool tool) {
        this.entityData.set(WORK_TOOL, tool.networkId());
    }

    public boolean isQuestNpc() {
        return !this.entityData.get(NPC_ROLE).isBlank();
    }

    /**
     * tryParse can return null for a malformed stored string; configureQuestNpc then treats the
     * role as changed, since equals(null) is false.
     */
    public ResourceLocation roleId() {
        return ResourceLocation.tryParse(this.entityData.get(NPC_ROLE));
    }

    public void configureQuestNpc(ResourceLocation roleId, BlockPos home, float yaw,
                                  CompanionVisualRole visualRole, CompanionWorkTool workTool,
                                  String nameKey) {
        configureQuestNpc(roleId, home, yaw, visualRole, workTool, nameKey, null);
    }

    /**
     * Can be called again on an already configured NPC. The gnome is teleported only when the role
     * or home changes or it has drifted more than one block from the home centre, so repeated
     * calls do not reset a running motion. An ongoing conversation keeps its IDLE state, and the
     * name is replaced only when it differs.
     */
    public void configureQuestNpc(ResourceLocation roleId, BlockPos home, float yaw,
                                  CompanionVisualRole visualRole, CompanionWorkTool workTool,
                                  String nameKey, @Nullable BlockPos workTarget) {
        this.npcWorkTarget = workTarget == null ? null : workTarget.immutable();
        boolean roleChanged = !roleId.equals(roleId());
        boolean homeChanged = npcHome == null || !npcHome.equals(home);
        boolean relocate = roleChanged
                || homeChanged
                || distanceToSqr(home.getX() + 0.5D, home.getY(), home.getZ() + 0.5D) > 1.0D;
        this.npcHome = home.immutable();
        this.entityData.set(NPC_ROLE, roleId.toString());
        setVisualRole(visualRole);
        setWorkTool(workTool);
        setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_NUGGET));
        if (attentionTicks <= 0) {
            setWorkVisualState(CompanionWorkVisualState.WORKING);
        }
        setPersistenceRequired();
        setInvulnerable(true);
        setOrderedToSit(false);
        Component expectedName = Component.translatable(nameKey);
        if (!expectedName.equals(getCustomName())) {
            setCustomName(expectedName);
        }
        setCustomNameVisible(true);
        if (relocate) {
            entityData.set(NPC_ACTION, -1);
            // Schedules the first motion 40 to 99 ticks ahead, because nextInt(60) yields 0 to 59.
            npcNextAction = level().getGameTime() + 40 + getRandom().nextInt(60);
            // Centres the gnome on the home block and stands it on top of whatever collision shape
            // lies below.
            moveTo(home.getX() + 0.5D, npcFeetY(home), home.getZ() + 0.5D, yaw, 0.0F);
            setYHeadRot(yaw);
            setYBodyRot(yaw);
        }
        // A radius of 1 keeps the gnome's restriction area within about one block of home.
        restrictTo(home, 1);
    }

    /**
     * 30 * 20 gives 600 ticks of attention, 30 seconds at 20 ticks per second. The running motion
     * is cancelled and the next one is pushed 45 ticks ahead, so work does not resume right away.
     */
    public void beginQuestConversation(ServerPlayer player) {
        this.attentionPlayer = player.getUUID();
        this.attentionTicks = 30 * 20;
        this.entityData.set(NPC_ACTION, -1);
        this.npcNextAction = level().getGameTime() + 45L;
        setWorkVisualState(CompanionWorkVisualState.IDLE);
        getNavigation().stop();
        lookAtPlayer(player);
    }

    public void endQuestConversation(ServerPlayer player) {
        // Only the player who started the conversation can end it; a call for anyone else is
        // ignored.
        if (!player.getUUID().equals(attentionPlayer)) {
            return;
        }
        this.attentionPlayer = null;
        this.attentionTicks = 0;
        setWorkVisualState(CompanionWorkVisualState.WORKING);
        lookAtWorkplace();
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick runs on both sides, but all quest NPC control below runs only on the server
        // and only for gnomes with a role.
        if (level().isClientSide || !isQuestNpc()) {
            return;
        }

        setTarget(null);
        setAggressive(false);
        getNavigation().stop();
        // Compares squared distance, so any drift of more than one block from the home centre is
        // undone by teleporting back each tick, while the current yaw is kept.
        if (npcHome != null && distanceToSqr(npcHome.getX() + 0.5D, npcHome.getY(), npcHome.getZ() + 0.5D) > 1.0D) {
            moveTo(npcHome.getX() + 0.5D, npcFeetY(npcHome), npcHome.getZ() + 0.5D, getYRot(), 0.0F);
        }

        if (attentionTicks > 0 && attentionPlayer != null) {
            --attentionTicks;
            ServerPlayer player = level().getServer().getPlayerList().getPlayer(attentionPlayer);
            // The player must be online, in the same level and within 8 blocks, since 64 is 8
            // squared. The early return skips workshop motions while the player is attended to.
            if (player != null && player.level() == level() && distanceToSqr(player) <= 64.0D) {
                setWorkVisualState(CompanionWorkVisualState.IDLE);
                lookAtPlayer(player);
                return;
            }
        }

        // Reached when attention has run out or the player left, so the conversation ends without
        // endQuestConversation being called.
        attentionPlayer = null;
        attentionTicks = 0;
        setWorkVisualState(CompanionWorkVisualState.WORKING);
        // lookAtWorkplace may switch the state back to IDLE when the work block is air, and
        // tickNpcAction then clears any motion in that same tick.
        lookAtWorkplace();
        tickNpcAction();
    }

    public int npcAction() {
        return entityData.get(NPC_ACTION);
    }

    /**
     * Counts ticks since the motion started plus the partial tick, never below zero. For example,
     * a start of 1000 and a game time of 1012 with partial 0.5 gives 12.5.
     */
    public float npcActionTime(float partial) {
        return Math.max(0.0F, level().getGameTime() - entityData.get(NPC_ACTION_START) + partial);
    }

    /**
     * Runs a small cycle: wait until npcNextAction, choose a motion, play a wood-hit sound on
     * every tick GnomeWorkshopMotion reports contact, and clear the motion once its duration has
     * passed. Without a work target or outside WORKING, the motion is cleared and retried 40 ticks
     * later.
     */
    private void tickNpcAction() {
        long now = level().getGameTime();
        int action = npcAction();
        if (npcWorkTarget != null && workVisualState() == CompanionWorkVisualState.WORKING) {
            if (action >= 0) {
                int elapsed = (int) npcActionTime(0.0F);
                if (GnomeWorkshopMotion.contact(action, elapsed)) {
                    level().playSound(null, npcWorkTarget,
                            SoundEvents.WOOD_HIT,
                            SoundSource.NEUTRAL, 0.16F, 1.13F);
                }
                if (elapsed >= GnomeWorkshopMotion.duration(action)) {
                    entityData.set(NPC_ACTION, -1);
                    // Rest between motions is 65 to 144 ticks.
                    npcNextAction = now + 65 + getRandom().nextInt(80);
                }
            } else if (now >= npcNextAction) {
                action = getRandom().nextInt(GnomeWorkshopMotion.count());
                // Avoids repeating the last motion by moving to the next index. With 4 motions and
                // a previous value of 3, a roll of 3 becomes (3 + 1) % 4 = 0.
                if (action == npcPreviousAction) {
                    action = (action + 1) % GnomeWorkshopMotion.count();
                }
                npcPreviousAction = action;
                // The start tick is written before the action index, so a reader never sees the
                // new action with the previous start tick.
                entityData.set(NPC_ACTION_START, now);
                entityData.set(NPC_ACTION, action);
            }
        } else {
            entityData.set(NPC_ACTION, -1);
            npcNextAction = now + 40L;
        }
    }

    private void lookAtPlayer(ServerPlayer player) {
        getLookControl().setLookAt(player, 45.0F, 45.0F);
    }

    private void lookAtWorkplace() {
        if (npcHome == null) {
            return;
        }
        // A work block that has become air makes the gnome stand IDLE instead of facing empty
        // space.
        if (npcWorkTarget != null && level().getBlockState(npcWorkTarget).isAir()) {
            setWorkVisualState(CompanionWorkVisualState.IDLE);
            return;
        }
        // Yaw points from home toward the work block. With the target one block east of home (dx =
        // 1, dz = 0), atan2(-1, 0) gives -90 degrees, the yaw at which an entity faces +X.
        float yaw = npcWorkTarget == null ? getYRot() : (float) Math.toDegrees(Math.atan2(
                -(npcWorkTarget.getX() - npcHome.getX()), npcWorkTarget.getZ() - npcHome.getZ()));
        if (npcWorkTarget != null) {
            setYRot(yaw);
            setYBodyRot(yaw);
            setYHeadRot(yaw);
        }
        // Without a work target, the gaze falls on a point 1.5 blocks ahead along the current yaw,
        // half a block above the home floor.
        double radians = Math.toRadians(yaw);
        getLookControl().setLookAt(
                npcWorkTarget == null ? getX() - Math.sin(radians) * 1.5D : npcWorkTarget.getX() + 0.5D,
                npcWorkTarget == null ? npcHome.getY() + 0.5D : npcWorkTarget.getY() + 0.85D,
                npcWorkTarget == null ? getZ() + Math.cos(radians) * 1.5D : npcWorkTarget.getZ() + 0.5D,
                20.0F, 30.0F);
    }

    public BlockPos npcWorkTarget() {
        return npcWorkTarget;
    }

    /**
     * Returns the top of the collision shape below the home block. A bottom slab there gives floor
     * Y + 0.5, while air or another empty shape falls back to the home block's own Y.
     */
    private double npcFeetY(BlockPos home) {
        BlockPos floor = home.below();
        VoxelShape shape = level().getBlockState(floor).getCollisionShape(level(), floor);
        return shape.isEmpty() ? home.getY() : floor.getY() + shape.max(Direction.Axis.Y);
    }

    /**
     * Quest NPCs cannot be pushed, despawned or leashed, so they keep their configured post.
     */
    @Override
    public boolean isPushable() {
        return !isQuestNpc() && super.isPushable();
    }

    @Override
    protected void doPush(Entity entity) {
        if (!isQuestNpc()) {
            super.doPush(entity);
        }
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return !isQuestNpc() && super.removeWhenFarAway(distanceToClosestPlayer);
    }

    @Override
    public boolean canBeLeashed() {
        return !isQuestNpc() && super.canBeLeashed();
    }

    /**
     * Ordinary companions write no quest keys, so readAdditionalSaveData finds no role tag and
     * leaves their quest state untouched.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (!isQuestNpc()) {
            return;
        }
        tag.putString(NPC_ROLE_TAG, entityData.get(NPC_ROLE));
        tag.putInt("NpcAction", npcAction());
        tag.putLong("NpcActionStart", entityData.get(NPC_ACTION_START));
        tag.putLong("NpcNextAction", npcNextAction);
        tag.putInt("NpcPreviousAction", npcPreviousAction);
        if (npcWorkTarget != null) {
            tag.putLong("MegaCompanionsNpcWorkTarget", npcWorkTarget.asLong());
        }
        tag.putInt(NPC_VISUAL_ROLE_TAG, visualRole().networkId());
        tag.putInt(NPC_WORK_TOOL_TAG, workTool().networkId());
        if (npcHome != null) {
            tag.putLong(NPC_HOME_TAG, npcHome.asLong());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (!tag.contains(NPC_ROLE_TAG)) {
            return;
        }
        // Keys other than NpcAction fall back to the CompoundTag default of zero when missing,
        // while NpcAction itself falls back to -1.
        entityData.set(NPC_ROLE, tag.getString(NPC_ROLE_TAG));
        entityData.set(NPC_ACTION, tag.contains("NpcAction") ? tag.getInt("NpcAction") : -1);
        entityData.set(NPC_ACTION_START, tag.getLong("NpcActionStart"));
        npcNextAction = tag.getLong("NpcNextAction");
        npcPreviousAction = tag.getInt("NpcPreviousAction");
        npcWorkTarget = tag.contains("MegaCompanionsNpcWorkTarget")
                ? BlockPos.of(tag.getLong("MegaCompanionsNpcWorkTarget")) : null;
        setVisualRole(CompanionVisualRole.byNetworkId(tag.getInt(NPC_VISUAL_ROLE_TAG)));
        setWorkTool(CompanionWorkTool.byNetworkId(tag.getInt(NPC_WORK_TOOL_TAG)));
        // The saved work state is not restored; a loaded NPC starts out WORKING and without
        // attention, because the conversation is not saved.
        setWorkVisualState(CompanionWorkVisualState.WORKING);
        if (tag.contains(NPC_HOME_TAG)) {
            npcHome = BlockPos.of(tag.getLong(NPC_HOME_TAG));
            restrictTo(npcHome, 1);
        }
        setPersistenceRequired();
        setInvulnerable(true);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return visualRole() == CompanionVisualRole.GUARD && super.canAttack(target);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        if (visualRole() != CompanionVisualRole.GUARD) {
            return false;
        }
        // The weapon stack is read before the base attack runs, and its item hooks are called only
        // after a hit on a living target.
        ItemStack weapon = getMainHandItem();
        boolean hit = super.doHurtTarget(target);
        if (hit && !weapon.isEmpty() && target instanceof LivingEntity livingTarget) {
            try {
                if (weapon.getItem().hurtEnemy(weapon, livingTarget, this)) {
                    weapon.getItem().postHurtEnemy(weapon, livingTarget, this);
                }
            } catch (RuntimeException incompatibleHook) {
                // Warn only once per item type whose hit hook cannot handle a non-player user
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(weapon.getItem());
                // add returns true only when the item id was not yet in the set, which limits the
                // warning to once per item.
                if (INCOMPATIBLE_WEAPON_HOOKS.add(itemId)) {
                    MegaCompanions.LOGGER.warn(
                            "Weapon {} requires a user type other than LivingEntity; its active hit hook is disabled for guards",
                            itemId, incompatibleHook);
                }
            }
            // Runs after every successful armed hit on a living target, whether or not the item
            // hook threw.
            CompanionService.synchronizeEquipmentFromEntity(this);
        }
        return hit;
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // No item counts as food, so feeding interactions that depend on isFood do not apply to
        // gnomes.
        return false;
    }

    @Nullable
    @Override
    public GnomeEntity getBreedOffspring(ServerLevel level, AgeableMob otherParent) {
        // Returns no offspring, so gnomes cannot breed.
        return null;
    }
}
