/*
 * Steers an Ice and Fire dragon away along a horizontal direction, ignoring any other mob. On the
 * first call it stores a goal in persistent data: 128 blocks out along the direction's x and z,
 * and 12 blocks up but capped below the build limit minus the dragon's height minus one. That call
 * also sets the dragon flying. Every call re-aims the flight manager at the stored goal, so the
 * goal stays fixed while the key exists.
 */
package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

final class DragonNativeDeparture {
    private static final String KEY="megadragons_native_departure";

    private DragonNativeDeparture() {}

    static void tick(Mob mob, Vec3 direction) {
        if(!(mob instanceof DragonBaseEntity dragon)){return;}
        var data=dragon.getPersistentData();
        if(!data.contains(KEY)){
            var goal=new CompoundTag();
            goal.putDouble("x",dragon.getX()+direction.x*128);
            // Example: y 300, build limit 320, height 4 gives min(312, 315) = 312.
            goal.putDouble("y",Math.min(dragon.getY()+12,
                    dragon.level().getMaxBuildHeight()-dragon.getBbHeight()-1));
            goal.putDouble("z",dragon.getZ()+direction.z*128);
            data.put(KEY,goal); dragon.setFlying(true); dragon.setHovering(false);
        }
        var goal=data.getCompound(KEY);
        dragon.flightManager.setFlightTarget(new Vec3(goal.getDouble("x"),goal.getDouble("y"),goal.getDouble("z")));
    }
}
