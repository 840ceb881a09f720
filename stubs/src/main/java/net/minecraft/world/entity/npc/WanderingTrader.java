// Stand-in for Minecraft's WanderingTrader: a merchant that despawns after a delay and wanders to a target.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    private int despawnDelay;
    @Nullable
    private BlockPos wanderTarget;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    /** A plain trader brings no stock of its own. */
    @Override
    protected void updateTrades() {
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return null; }

    public void setDespawnDelay(int delay) { this.despawnDelay = delay; }

    public void setWanderTarget(@Nullable BlockPos target) { this.wanderTarget = target; }

    /** Only its delay sends the trader away (megabic's camping trader stays with a delay of 0), never the distance. */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }

    /** The trader leaves when its delay runs out; a delay of 0 never runs out. */
    @Override
    public void tick() {
        super.tick();
        if (level() != null && !level().isClientSide && despawnDelay > 0 && !isTrading() && --despawnDelay == 0) discard();
    }
}
