// Stand-in for Ice and Fire's DragonBaseEntity: a tameable, flying, fire-breathing dragon.
package com.iafenvoy.iceandfire.entity;

import com.iafenvoy.iceandfire.entity.util.dragon.IafDragonAttacks;
import com.iafenvoy.iceandfire.entity.util.dragon.IafDragonFlightManager;
import com.iafenvoy.iceandfire.entity.util.dragon.IafDragonLogic;
import com.iafenvoy.iceandfire.event.DragonFireDamageWorldEvent;
import com.iafenvoy.iceandfire.event.DragonFireEvent;
import com.iafenvoy.uranus.animation.Animation;
import com.iafenvoy.uranus.animation.IAnimatedEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

public abstract class DragonBaseEntity extends TamableAnimal implements IAnimatedEntity {
    public static final Animation ANIMATION_BITE = Animation.create(35);
    public static final Animation ANIMATION_SHAKEPREY = Animation.create(65);
    public static final Animation ANIMATION_WINGBLAST = Animation.create(50);
    public static final Animation ANIMATION_TAILWHACK = Animation.create(40);
    public static final Animation ANIMATION_FIRECHARGE = Animation.create(25);

    public IafDragonAttacks.Air airAttack = IafDragonAttacks.Air.SCORCH_STREAM;
    public IafDragonAttacks.Ground groundAttack = IafDragonAttacks.Ground.BITE;
    public boolean usingGroundAttack = true;
    public IafDragonFlightManager flightManager;
    public IafDragonLogic logic;
    public int flyTicks;
    public float flyProgress;
    public float sleepProgress;
    public int fireBreathTicks;
    public BlockPos burningTarget;
    public int burnProgress;

    private Animation animation = NO_ANIMATION;
    private int animationTick;
    private boolean flying;
    private boolean hovering;
    private boolean tackling;
    private boolean breathingFire;
    private boolean agingDisabled;
    private boolean male;
    private int ageInDays = 1;
    private int command;
    private String variant = "";

    private final net.minecraft.world.entity.ai.control.MoveControl groundMoveControl;
    private final IafDragonFlightManager.FlightMoveHelper flightMoveControl;

    protected DragonBaseEntity(EntityType<? extends DragonBaseEntity> type, Level level) {
        super(type, level);
        this.flightManager = new IafDragonFlightManager(this);
        this.logic = new IafDragonLogic(this);
        this.groundMoveControl = moveControl;
        this.flightMoveControl = new IafDragonFlightManager.FlightMoveHelper(this);
    }

    /** A flying or hovering dragon steers by its flight move helper (by motion); on the ground it walks. */
    @Override
    public net.minecraft.world.entity.ai.control.MoveControl getMoveControl() {
        moveControl = flying || hovering ? flightMoveControl : groundMoveControl;
        return moveControl;
    }

    /** The charge this dragon's kind spits along the direction. */
    public abstract DragonChargeEntity createCharge(double x, double y, double z);

    public int getAnimationTick() { return animationTick; }

    public void setAnimationTick(int tick) { this.animationTick = tick; }

    public Animation getAnimation() { return animation; }

    public void setAnimation(Animation animation) {
        this.animation = animation;
        this.animationTick = 0;
    }

    public boolean isFlying() { return flying; }

    public void setFlying(boolean flying) { this.flying = flying; }

    /** A flying or hovering dragon holds itself up. */
    @Override
    public boolean isNoGravity() { return flying || hovering || super.isNoGravity(); }

    public boolean isHovering() { return hovering; }

    public void setHovering(boolean hovering) { this.hovering = hovering; }

    public boolean isTackling() { return tackling; }

    public void setTackling(boolean tackling) { this.tackling = tackling; }

    public boolean isBreathingFire() { return breathingFire; }

    public void setBreathingFire(boolean breathingFire) { this.breathingFire = breathingFire; }

    public void setVariant(String variant) { this.variant = variant; }

    public void setGender(boolean male) { this.male = male; }

    public int getAgeInDays() { return ageInDays; }

    public void setAgeInDays(int days) { this.ageInDays = Math.max(0, days); }

    public void setAgingDisabled(boolean disabled) { this.agingDisabled = disabled; }

    public void setCommand(int command) { this.command = command; }

    /** Stage 1 to 5 by age, a stage every 25 days. */
    public int getDragonStage() {
        return Math.min(5, ageInDays / 25 + 1);
    }

    /** Model scale: grows with age. */
    public float getRenderSize() {
        // Age gives the size in one straight line here (day 25 gives 3.0), unlike Ice and Fire,
        // which steps its size between the bounds set for each growth stage.
        return 1.0F + ageInDays / 12.5F;
    }

    /** Size follows age, so dimensions are read again. */
    public void refreshDirtyAttributes() {
        refreshDimensions();
    }

    /**
     * This is just vanilla dying here, unlike Ice and Fire, whose dragons keep a separate
     * model-dead state for the body left behind after death.
     */
    public boolean isModelDead() {
        return isDeadOrDying();
    }

    /** Asleep, sitting and dead dragons stay put. */
    public boolean canMove() {
        return !isSleeping() && !isOrderedToSit() && !isModelDead();
    }

    public void roar() {
        playAmbientSound();
    }

    /** A dragon that has flown long enough wants to land. */
    public boolean doesWantToLand() {
        return flyTicks > 40;
    }

    /** Picks the next ground and air attack. */
    public void randomizeAttacks() {
        IafDragonAttacks.Ground[] ground = IafDragonAttacks.Ground.values();
        IafDragonAttacks.Air[] air = IafDragonAttacks.Air.values();
        groundAttack = ground[getRandom().nextInt(ground.length)];
        airAttack = air[getRandom().nextInt(air.length)];
    }

    /** In front of the body, at the height of the head. */
    public Vec3 getHeadPosition() {
        double yaw = Math.toRadians(yBodyRot);
        double reach = getBbWidth() * 0.75;
        return new Vec3(getX() - Math.sin(yaw) * reach, getY() + getBbHeight() * 0.8, getZ() + Math.cos(yaw) * reach);
    }

    /** Breathes at the point (or spits a charge there with the fire-charge animation), unless a listener of DragonFireEvent refuses. */
    public void breathAttack(double x, double y, double z, boolean charge) {
        if (NeoForge.EVENT_BUS.post(new DragonFireEvent(this)).isCanceled()) {
            return;
        }
        Vec3 head = getHeadPosition();
        if (charge) {
            setAnimation(ANIMATION_FIRECHARGE);
            DragonChargeEntity projectile = createCharge(x - head.x, y - head.y, z - head.z);
            projectile.setPos(head);
            level().addFreshEntity(projectile);
        } else {
            setBreathingFire(true);
            fireBreathTicks++;
            burningTarget = BlockPos.containing(x, y, z);
            // The breath reaches the point: its area burns unless a listener refuses (the burning is not modelled).
            NeoForge.EVENT_BUS.post(new DragonFireDamageWorldEvent(this, x, y, z));
        }
        NeoForge.EVENT_BUS.post(new DragonFireEvent.Post(this));
    }

    /**
     * A rider sits on the dragon's back; prey it grabbed hangs at its head, and the shake hurts it once, halfway
     * through.
     */
    @Override
    public void positionRider(net.minecraft.world.entity.Entity passenger) {
        if (passenger.getUUID().equals(getOwnerUUID())) {
            super.positionRider(passenger);
            return;
        }
        Vec3 head = getHeadPosition();
        passenger.setPos(head.x, head.y - passenger.getBbHeight() * 0.5, head.z);
        if (animation == ANIMATION_SHAKEPREY && animationTick == ANIMATION_SHAKEPREY.getDuration() / 2) {
            logic.attackTarget(passenger, null, (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));
        }
    }

    /** A dragon travels as any body does (its own flight steering is the flight manager's). */
    @Override
    public void travel(Vec3 input) {
        super.travel(input);
    }

    @Override
    public void tick() {
        getMoveControl();
        super.tick();
        if (level() == null || level().isClientSide()) {
            return;
        }
        flyTicks = flying ? flyTicks + 1 : 0;
        flyProgress = Math.max(0.0F, Math.min(20.0F, flyProgress + (flying ? 1.0F : -1.0F)));
        logic.updateDragonServer();
        logic.updateDragonAttack();
        if (flying) {
            flightManager.update();
        }
        com.iafenvoy.uranus.animation.AnimationHandler.INSTANCE.updateAnimations(this);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return false;
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent) {
        return null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("AgeTicks", ageInDays * 24000);
        tag.putString("Variant", variant);
        tag.putBoolean("Gender", male);
        tag.putBoolean("Flying", flying);
        tag.putBoolean("Hovering", hovering);
        tag.putBoolean("AgingDisabled", agingDisabled);
        tag.putInt("Command", command);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Age is kept only in whole days, so saving writes days times 24000 and loading drops the
        // leftover ticks (30000 ticks load as 1 day), unlike Ice and Fire, which keeps the age in
        // ticks.
        ageInDays = tag.getInt("AgeTicks") / 24000;
        variant = tag.getString("Variant");
        male = tag.getBoolean("Gender");
        flying = tag.getBoolean("Flying");
        hovering = tag.getBoolean("Hovering");
        agingDisabled = tag.getBoolean("AgingDisabled");
        command = tag.getInt("Command");
    }
}
