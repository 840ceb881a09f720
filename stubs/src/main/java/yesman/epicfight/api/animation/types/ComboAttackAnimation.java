// Stand-in for Epic Fight's ComboAttackAnimation: one step of a weapon's basic attack combo.
package yesman.epicfight.api.animation.types;

import net.minecraft.resources.ResourceLocation;

public class ComboAttackAnimation extends StaticAnimation {
    public ComboAttackAnimation(ResourceLocation id) {
        super(id);
    }
}
