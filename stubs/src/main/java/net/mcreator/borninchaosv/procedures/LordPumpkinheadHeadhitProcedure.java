// Stand-in for Born in Chaos's procedure run when Lord Pumpkinhead's head is hurt: rested, it takes its timer and calls its wave.
package net.mcreator.borninchaosv.procedures;

import net.mcreator.borninchaosv.BornInChaosStandIn;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class LordPumpkinheadHeadhitProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity instanceof LivingEntity living && entity instanceof BornInChaosStandIn.Summoner summoner
                && !summoner.resting() && living.addEffect(summoner.timer())) {
            summoner.callWave(world, x, y, z);
        }
    }
}
