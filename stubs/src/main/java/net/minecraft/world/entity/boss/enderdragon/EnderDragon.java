// Stand-in for Minecraft's EnderDragon: only the members this project calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public final EnderDragonPart head;
    private final EnderDragonPart[] subEntities;
    private final net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager phaseManager;
    /** The crystal healing the dragon, if any. */
    @javax.annotation.Nullable
    public EndCrystal nearestCrystal;
    private net.minecraft.core.BlockPos fightOrigin = net.minecraft.core.BlockPos.ZERO;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.head = new EnderDragonPart(this, "head");
        this.subEntities = new EnderDragonPart[] {head, new EnderDragonPart(this, "body"), new EnderDragonPart(this, "tail")};
        this.phaseManager = new net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager(this);
    }

    public net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager getPhaseManager() {
        return phaseManager;
    }

    public EnderDragonPart[] getSubEntities() {
        return subEntities;
    }

    /** The point the dragon circles; the world origin unless an End fight sets one. */
    public net.minecraft.core.BlockPos getFightOrigin() {
        return fightOrigin;
    }

    /** The current phase runs its server tick with the dragon; the parts keep to the body. */
    @Override
    public void tick() {
        super.tick();
        for (EnderDragonPart part : subEntities) {
            part.setPos(position());
        }
        if (!level().isClientSide()) {
            phaseManager.getCurrentPhase().doServerTick();
        }
    }
}
