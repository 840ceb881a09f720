// Stand-in for the Uranus library's IAnimatedEntity: an entity playing one animation at a time.
package com.iafenvoy.uranus.animation;

public interface IAnimatedEntity {
    Animation NO_ANIMATION = Animation.create(0);

    int getAnimationTick();

    void setAnimationTick(int tick);

    Animation getAnimation();

    void setAnimation(Animation animation);
}
