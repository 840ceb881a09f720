// Stand-in for Minecraft's ProjectileWeaponItem: a weapon that fires ammo found on its user.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class ProjectileWeaponItem extends Item {
    public static final Predicate<ItemStack> ARROW_ONLY = stack -> stack.is(ItemTags.ARROWS) || stack.is(Items.ARROW);

    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    public abstract Predicate<ItemStack> getAllSupportedProjectiles();

    /** NeoForge: the ammo this weapon stack accepts. */
    public Predicate<ItemStack> getAllSupportedProjectiles(ItemStack weapon) {
        return getAllSupportedProjectiles();
    }

    public Predicate<ItemStack> getSupportedHeldProjectiles() {
        return getAllSupportedProjectiles();
    }

    public abstract int getDefaultProjectileRange();

    /** Fires one projectile per ammo stack, fanned out around the look direction. */
    protected void shoot(ServerLevel level, LivingEntity shooter, InteractionHand hand, ItemStack weapon,
            List<ItemStack> projectiles, float velocity, float inaccuracy, boolean critical, @Nullable LivingEntity target) {
        for (int i = 0; i < projectiles.size(); i++) {
            ItemStack ammo = projectiles.get(i);
            if (ammo.isEmpty()) continue;
            float angle = projectiles.size() == 1 ? 0.0F : (i - (projectiles.size() - 1) / 2.0F) * 10.0F;
            Projectile projectile = createProjectile(level, shooter, weapon, ammo, critical);
            shootProjectile(shooter, projectile, i, velocity, inaccuracy, angle, target);
            level.addFreshEntity(projectile);
            weapon.hurtAndBreak(1, shooter, hand == InteractionHand.MAIN_HAND
                    ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : net.minecraft.world.entity.EquipmentSlot.OFFHAND);
            if (weapon.isEmpty()) break;
        }
    }

    protected Projectile createProjectile(Level level, LivingEntity shooter, ItemStack weapon, ItemStack ammo, boolean critical) {
        // Always builds a plain Arrow, whereas Minecraft lets an arrow-type ammo item create its
        // own projectile, such as a tipped or spectral arrow.
        Arrow arrow = new Arrow(level, shooter, ammo.copyWithCount(1), weapon);
        if (critical) arrow.setCritArrow(true);
        return arrow;
    }

    protected abstract void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity,
            float inaccuracy, float angle, @Nullable LivingEntity target);

    /** The ammo to fire: one taken from the stack (none taken for creative players), several for multishot. */
    protected static List<ItemStack> draw(ItemStack weapon, ItemStack ammo, LivingEntity shooter) {
        List<ItemStack> drawn = new ArrayList<>();
        if (ammo.isEmpty()) return drawn;
        // Only one stack is ever drawn here, while Minecraft adds extra copies when the weapon has
        // the multishot enchantment.
        drawn.add(useAmmo(weapon, ammo, shooter, false));
        return drawn;
    }

    protected static ItemStack useAmmo(ItemStack weapon, ItemStack ammo, LivingEntity shooter, boolean multishot) {
        boolean free = multishot || shooter instanceof net.minecraft.world.entity.player.Player player && player.getAbilities().instabuild;
        // Minecraft marks these free copies intangible, as in the enchantment case below, but this
        // stub hands back an unmarked copy.
        if (free) return ammo.copyWithCount(1);
        if (net.minecraft.world.item.enchantment.EnchantmentHelper.processAmmoUse(
                shooter.level() instanceof ServerLevel server ? server : null, weapon, ammo, 1) == 0) {
            // Ammo the weapon's enchantments make free is not taken, and its arrow cannot be picked up.
            ItemStack copy = ammo.copyWithCount(1);
            copy.set(net.minecraft.core.component.DataComponents.INTANGIBLE_PROJECTILE, net.minecraft.util.Unit.INSTANCE);
            return copy;
        }
        ItemStack used = ammo.split(1);
        return used;
    }

    /** Points the projectile along the shooter's look, turned by angle degrees. */
    protected static void aim(LivingEntity shooter, Projectile projectile, float velocity, float inaccuracy, float angle) {
        net.minecraft.world.phys.Vec3 look = shooter.getLookAngle().yRot((float) Math.toRadians(-angle));
        projectile.shoot(look.x, look.y, look.z, velocity, inaccuracy);
    }
}
