// Stand-in for Ice and Fire's IafDragonFlightManager: the dragon's current flight target.
package com.iafenvoy.iceandfire.entity.util.dragon;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

public class IafDragonFlightManager {
    private final DragonBaseEntity dragon;
    private Vec3 target;

    public IafDragonFlightManager(DragonBaseEntity dragon) {
        this.dragon = dragon;
    }

    /** A tackling dragon aims at its target's head; without a flight target it keeps to where it is. */
    public void update() {
        var attackTarget = dragon.getTarget();
        if (attackTarget != null && dragon.airAttack == IafDragonAttacks.Air.TACKLE) {
            target = attackTarget.position().add(0.0, attackTarget.getBbHeight(), 0.0);
        } else if (target == null && dragon.isFlying()) {
            target = dragon.position();
        }
    }

    public Vec3 getFlightTarget() {
        return target == null ? dragon.position() : target;
    }

    public void setFlightTarget(Vec3 target) {
        this.target = target;
    }

    /** Steers a flying dragon straight at its flight target. */
    public static class FlightMoveHelper extends MoveControl {
        private final DragonBaseEntity dragon;

        public FlightMoveHelper(DragonBaseEntity dragon) {
            super(dragon);
            this.dragon = dragon;
        }

        @Override
        public void tick() {
            if (!dragon.isFlying()) {
                super.tick();
                return;
            }
            Vec3 offset = dragon.flightManager.getFlightTarget().subtract(dragon.position());
            double distance = offset.length();
            if (distance > 1.0E-4) {
                dragon.setDeltaMovement(offset.scale(Math.min(1.0, 0.5 / distance)));
            }
        }
    }
}
