// Stand-in for Epic Fight's EpicFightDamageSource: a damage source that knows the attack animation.
package yesman.epicfight.world.damagesource;

import net.minecraft.world.damagesource.DamageSource;
import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.types.StaticAnimation;

public class EpicFightDamageSource extends DamageSource {
    private final AnimationAccessor<? extends StaticAnimation> animation;

    public EpicFightDamageSource(DamageSource base, AnimationAccessor<? extends StaticAnimation> animation) {
        super(base.getMsgId(), base.getDirectEntity(), base.getEntity());
        this.animation = animation;
    }

    public AnimationAccessor<? extends StaticAnimation> getAnimation() {
        return animation;
    }
}
