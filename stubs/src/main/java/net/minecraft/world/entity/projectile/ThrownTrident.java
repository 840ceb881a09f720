// Stand-in for Minecraft's ThrownTrident: a thrown trident, carrying the trident stack it came from.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's trident, nothing here brings it back to a loyal owner; it flies and sticks
 * only as AbstractArrow's tick makes it.
 */
public class ThrownTrident extends AbstractArrow {
    public static final EntityType<ThrownTrident> TYPE = EntityType.Builder.<ThrownTrident>of(ThrownTrident::new,
            net.minecraft.world.entity.MobCategory.MISC).sized(0.5F, 0.5F).build("minecraft:trident");

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
        setBaseDamage(8.0D);
    }

    public ThrownTrident(Level level, LivingEntity owner, ItemStack trident) {
        this(TYPE, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1F, owner.getZ());
        setWeaponItem(trident.copy());
        pickup = owner instanceof net.minecraft.world.entity.player.Player ? Pickup.ALLOWED : Pickup.DISALLOWED;
    }

    @Override
    protected ItemStack getPickupItem() {
        ItemStack weapon = getWeaponItem();
        return weapon == null ? ItemStack.EMPTY : weapon.copy();
    }
}
