// Stand-in for Minecraft's CrossbowItem: fires arrows straight and fast, without a draw.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    /** Loading is not modelled: a use with ammo fires at once. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ItemStack ammo = player.getProjectile(stack);
        if (ammo.isEmpty()) return InteractionResultHolder.fail(stack);
        List<ItemStack> projectiles = draw(stack, ammo, player);
        if (level instanceof ServerLevel server) shoot(server, player, hand, stack, projectiles, 3.15F, 1.0F, true, null);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    protected void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity, float inaccuracy,
            float angle, @Nullable LivingEntity target) {
        // Unlike Minecraft, which aims at a given target and turns the shot by the angle itself,
        // this ignores the target.
        aim(shooter, projectile, velocity, inaccuracy, angle);
    }

    @Override
    public Predicate<ItemStack> getAllSupportedProjectiles() {
        return ARROW_ONLY;
    }

    @Override
    public int getDefaultProjectileRange() {
        return 8;
    }
}
