// Stand-in for Ice and Fire's IafDragonLogic: the dragon's per-tick server logic, its own attack and its melee hit.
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

    /**
     * The dragon's own attack on the target it sees: flying with the tackle as its air attack it dives (tackling);
     * unless an animation plays, a target within reach is bitten, and one farther off is breathed at (on the ground
     * with fire as its ground attack, or flying with an air attack other than the tackle).
     */
    public void updateDragonAttack() {
        if (!(dragon.getTarget() instanceof net.minecraft.world.entity.LivingEntity target) || !target.isAlive()
                || !dragon.hasLineOfSight(target)) return;
        if (dragon.isFlying() && dragon.airAttack == IafDragonAttacks.Air.TACKLE) dragon.setTackling(true);
        if (dragon.getAnimation() != com.iafenvoy.uranus.animation.IAnimatedEntity.NO_ANIMATION) return;
        double reach = dragon.getBbWidth() + target.getBbWidth() + 1.0;
        if (dragon.distanceToSqr(target) <= reach * reach) {
            dragon.setAnimation(DragonBaseEntity.ANIMATION_BITE);
            attackTarget(target, null, (float) dragon.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));
        } else if (dragon.isFlying() ? dragon.airAttack != IafDragonAttacks.Air.TACKLE : dragon.groundAttack == IafDragonAttacks.Ground.FIRE) {
            dragon.breathAttack(target.getX(), target.getEyeY(), target.getZ(), false);
        }
    }

    /** One melee hit; true when the target took the damage. */
    public boolean attackTarget(Entity target, Player ridingPlayer, float damage) {
        return target.hurt(new DamageSource("mob", ridingPlayer != null ? ridingPlayer : dragon), damage);
    }
}
