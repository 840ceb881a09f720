// Stand-in for Epic Fight's ComboAttackAnimation: one step of a weapon's basic attack combo.
package yesman.epicfight.api.animation.types;

import net.minecraft.resources.ResourceLocation;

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
}
