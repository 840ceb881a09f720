// Stand-in for Epic Fight's ComboAttackAnimation: one step of a weapon's basic attack combo.
package yesman.epicfight.api.animation.types;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;

public class ComboAttackAnimation extends StaticAnimation {
    public ComboAttackAnimation(ResourceLocation id) {
        super(id);
    }

    /** Attack animations follow the attacker's attack speed: 4 attacks a second (the base) plays at 1. */
    @Override
    public float getPlaySpeed(yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> patch, StaticAnimation animation) {
        var original = patch.getOriginal();
        var speed = original.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED);
        return speed == null ? 1.0F : (float) (speed.getValue() / 4.0D);
    }

    /**
     * The swing's hit: a player's attack hurts, by its attack damage, each living entity that the player's box,
     * stretched the interaction range along its horizontal look, touches; the damage source names this animation.
     */
    public void hurtReached(LivingEntityPatch<?> patch, AnimationAccessor<? extends StaticAnimation> self) {
        if (!(patch.getOriginal() instanceof Player player)) return;
        var reach = player.getBoundingBox().expandTowards(
                player.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize().scale(player.entityInteractionRange()));
        float damage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, reach,
                entity -> entity != player && entity.isAlive() && entity.isAttackable())) {
            target.hurt(new EpicFightDamageSource(player.damageSources().playerAttack(player), self), damage);
        }
    }
}
