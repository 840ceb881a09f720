// Stand-in for Cataclysm's Infernal Forge item: the hammer whose earthquake megacataclysm's active trophy runs.
package com.github.L_Ender.cataclysm.items;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;

public class Infernal_forge extends Item {
    public Infernal_forge(Properties properties) {
        super(properties);
    }

    /** The earthquake: hurts every other living entity within three blocks of the struck block. */
    private void EarthQuake(UseOnContext context, Player player) {
        for (LivingEntity target : context.getLevel().getEntitiesOfClass(LivingEntity.class,
                new AABB(context.getClickedPos()).inflate(3.0D), entity -> entity != player)) {
            target.hurt(player.damageSources().playerAttack(player), 6.0F);
        }
    }
}
