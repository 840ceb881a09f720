// Stand-in for Minecraft's Arrow: the plain arrow shot from bows.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    private ItemStack pickupItem = ItemStack.EMPTY;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /** An arrow leaving the owner's eyes, carrying the ammo stack it was made from. */
    public Arrow(Level level, LivingEntity owner, ItemStack pickup, @Nullable ItemStack weapon) {
        this(EntityType.ARROW, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1F, owner.getZ());
        this.pickupItem = pickup.copy();
        this.pickup = owner instanceof net.minecraft.world.entity.player.Player ? Pickup.ALLOWED : Pickup.DISALLOWED;
        setWeaponItem(weapon == null ? null : weapon.copy());
    }

    /** An arrow with no owner at the given spot, carrying the ammo stack it was made from. */
    public Arrow(Level level, double x, double y, double z, ItemStack pickup, @Nullable ItemStack weapon) {
        this(EntityType.ARROW, level);
        setPos(x, y, z);
        this.pickupItem = pickup.copy();
        setWeaponItem(weapon == null ? null : weapon.copy());
    }

    private final java.util.List<net.minecraft.world.effect.MobEffectInstance> effects = new java.util.ArrayList<>();

    /** A tipped arrow's effect, given to the entity it hits. */
    public void addEffect(net.minecraft.world.effect.MobEffectInstance effect) {
        effects.add(effect);
    }

    @Override
    protected void onHitEntity(net.minecraft.world.phys.EntityHitResult result) {
        super.onHitEntity(result);
        if (isRemoved() && result.getEntity() instanceof LivingEntity living) {
            effects.forEach(effect -> living.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect), getOwner()));
        }
    }

    @Override
    public ItemStack getPickupItem() {
        return pickupItem.copy();
    }
}
