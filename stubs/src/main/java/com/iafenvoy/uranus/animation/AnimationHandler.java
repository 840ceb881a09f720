// Stand-in for the Uranus library's AnimationHandler: advances an entity's animation each tick.
package com.iafenvoy.uranus.animation;

public enum AnimationHandler {
    INSTANCE;

    /** One tick further; a finished animation returns to none. */
    public <T extends IAnimatedEntity> void updateAnimations(T entity) {
        if (entity.getAnimation() == null || entity.getAnimation() == IAnimatedEntity.NO_ANIMATION) {
            return;
        }
        entity.setAnimationTick(entity.getAnimationTick() + 1);
        if (entity.getAnimationTick() >= entity.getAnimation().getDuration()) {
            entity.setAnimationTick(0);
            entity.setAnimation(IAnimatedEntity.NO_ANIMATION);
        }
    }
}
