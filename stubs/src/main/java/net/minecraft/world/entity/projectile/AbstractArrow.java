// Stand-in for Minecraft's AbstractArrow: base damage, critical flag and the weapon it was shot from.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private boolean critArrow;
    @Nullable
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public double getBaseDamage() { return baseDamage; }

    public void setBaseDamage(double baseDamage) { this.baseDamage = baseDamage; }

    public boolean isCritArrow() { return critArrow; }

    public void setCritArrow(boolean critArrow) { this.critArrow = critArrow; }

    @Nullable
    @Override
    public ItemStack getWeaponItem() { return firedFromWeapon; }

    public void setWeaponItem(@Nullable ItemStack weapon) { this.firedFromWeapon = weapon; }

    /** Saves the weapon the arrow was shot from. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (firedFromWeapon != null && !firedFromWeapon.isEmpty()) tag.put("weapon", firedFromWeapon.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("weapon")) firedFromWeapon = ItemStack.parseOptional(registryAccess(), tag.getCompound("weapon"));
    }

    /** Whether a player may pick the arrow up once it lies still. */
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public Pickup pickup = Pickup.DISALLOWED;
    /** Ticks the arrow still quivers after sticking; it cannot be picked up meanwhile. */
    public int shakeTime;
    protected boolean inGround;
    private byte pierceLevel;

    public byte getPierceLevel() { return pierceLevel; }

    /** Flies through blocks (and is not stopped by them). */
    public void setNoPhysics(boolean noPhysics) { this.noPhysics = noPhysics; }

    public boolean isNoPhysics() { return noPhysics; }

    public void setPierceLevel(byte pierceLevel) { this.pierceLevel = pierceLevel; }

    /** The stack a player gets back when picking the arrow up. */
    protected ItemStack getPickupItem() { return ItemStack.EMPTY; }

    /** The ammo stack the arrow was made from (what a pickup gives back). */
    public ItemStack getPickupItemStackOrigin() { return getPickupItem(); }

    /** Flies along its motion under gravity; the first entity or block on the way is hit. */
    @Override
    public void tick() {
        super.tick();
        if (shakeTime > 0) shakeTime--;
        if (level() == null || level().isClientSide || inGround) return;
        net.minecraft.world.phys.Vec3 from = position();
        net.minecraft.world.phys.Vec3 to = from.add(getDeltaMovement());
        net.minecraft.world.phys.HitResult hit = level().clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) to = hit.getLocation();
        net.minecraft.world.phys.AABB sweep = getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0D);
        double best = Double.MAX_VALUE;
        for (net.minecraft.world.entity.Entity target : level().getEntities(this, sweep, this::canHitEntity)) {
            var point = target.getBoundingBox().inflate(0.3D).clip(from, to);
            if (point.isPresent() && from.distanceToSqr(point.get()) < best) {
                best = from.distanceToSqr(point.get());
                hit = new net.minecraft.world.phys.EntityHitResult(target, point.get());
            }
        }
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS
                && !net.neoforged.neoforge.event.EventHooks.onProjectileImpact(this, hit)) {
            onHit(hit);
            if (isRemoved() || inGround) return;
        }
        setPos(to);
        setDeltaMovement(getDeltaMovement().scale(0.99D).add(0.0D, isNoGravity() ? 0.0D : -0.05D, 0.0D));
        updateRotation();
    }

    /** Damage grows with speed (rounded up), raised for a critical arrow; the arrow is used up on a hit. */
    @Override
    protected void onHitEntity(net.minecraft.world.phys.EntityHitResult result) {
        net.minecraft.world.entity.Entity target = result.getEntity();
        double speed = getDeltaMovement().length();
        int damage = (int) Math.ceil(Math.max(0.0D, speed * baseDamage));
        if (critArrow) damage += (int) (Math.random() * (damage / 2 + 2));
        net.minecraft.world.entity.Entity owner = getOwner();
        if (target.hurt(damageSources().arrow(this, owner), damage)) {
            if (target instanceof net.minecraft.world.entity.LivingEntity living) living.setArrowCount(living.getArrowCount() + 1);
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1D));
        }
    }

    /** Sticks in the block. */
    @Override
    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult result) {
        setPos(result.getLocation());
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        inGround = true;
        shakeTime = 7;
    }

    /** A player touching a lying arrow picks it up when allowed. */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide || !(inGround || isNoPhysics()) || shakeTime > 0 || isRemoved()) return;
        boolean allowed = pickup == Pickup.ALLOWED || pickup == Pickup.CREATIVE_ONLY && player.getAbilities().instabuild;
        if (!allowed) return;
        if (pickup == Pickup.ALLOWED && !player.getInventory().add(getPickupItem())) return;
        discard();
    }
}
