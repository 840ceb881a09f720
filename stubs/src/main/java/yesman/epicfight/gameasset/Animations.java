// Stand-in for Epic Fight's Animations: only the animation constants this project names.
package yesman.epicfight.gameasset;

import net.minecraft.resources.ResourceLocation;
import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.types.ComboAttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

public final class Animations {
    public static final AnimationAccessor<StaticAnimation> DAGGER_DUAL_DASH = plain("dagger_dual_dash");
    public static final AnimationAccessor<StaticAnimation> BLADE_RUSH_COMBO1 = plain("blade_rush_combo1");
    public static final AnimationAccessor<StaticAnimation> BLADE_RUSH_COMBO2 = plain("blade_rush_combo2");
    public static final AnimationAccessor<StaticAnimation> BLADE_RUSH_COMBO3 = plain("blade_rush_combo3");
    public static final AnimationAccessor<ComboAttackAnimation> GREATSWORD_AUTO1 = combo("greatsword_auto1");
    public static final AnimationAccessor<ComboAttackAnimation> GREATSWORD_AUTO2 = combo("greatsword_auto2");

    private Animations() {
    }

    /**
     * Built from a bare id with no clip data, unlike Epic Fight, which registers its animations
     * and loads their data from assets at startup.
     */
    private static AnimationAccessor<StaticAnimation> plain(String path) {
        return new AnimationAccessor<>(new StaticAnimation(ResourceLocation.fromNamespaceAndPath("epicfight", path)));
    }

    private static AnimationAccessor<ComboAttackAnimation> combo(String path) {
        return new AnimationAccessor<>(new ComboAttackAnimation(ResourceLocation.fromNamespaceAndPath("epicfight", path)));
    }
}
