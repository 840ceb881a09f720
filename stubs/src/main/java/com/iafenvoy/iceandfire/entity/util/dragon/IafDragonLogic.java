// Stand-in for Ice and Fire's IafDragonLogic: the dragon's per-tick server logic and its melee hit.
package com.iafenvoy.iceandfire.entity.util.dragon;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class IafDragonLogic {
    private final DragonBaseEntity dragon;

    public IafDragonLogic(DragonBaseEntity dragon) {
        this.dragon = dragon;
    }

    /** Ends a tackle once the dragon has landed. */
    public void updateDragonServer() {
        if (dragon.onGround() && dragon.isTackling()) {
            dragon.setTackling(false);
        }
    }

    /** One melee hit; true when the target took the damage. */
    public boolean attackTarget(Entity target, Player ridingPlayer, float damage) {
        return target.hurt(new DamageSource("mob", ridingPlayer != null ? ridingPlayer : dragon), damage);
    }
}
