// Stand-in for Minecraft's EndCrystal: the healing crystal of the dragon fight, with its beam target.
package net.minecraft.world.entity.boss.enderdragon;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    @Nullable
    private BlockPos beamTarget;

    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
    }

    public void setBeamTarget(@Nullable BlockPos target) {
        this.beamTarget = target;
    }

    @Nullable
    public BlockPos getBeamTarget() {
        return beamTarget;
    }

    @Override
    public boolean isPickable() { return true; }

    /** Any hit a crystal does not shrug off (it is not invulnerable) destroys it. */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isRemoved()) return false;
        kill();
        return true;
    }
}
