// Stand-in for Epic Fight's AnimationManager: the accessor type that names a registered animation.
package yesman.epicfight.api.animation;

import java.util.function.Supplier;

import yesman.epicfight.api.animation.types.StaticAnimation;

public final class AnimationManager {
    private AnimationManager() {
    }

    /** Holds one animation; accessors are compared by identity, as the same constant is shared. */
    public static final class AnimationAccessor<A extends StaticAnimation> implements Supplier<A> {
        private final A animation;

        public AnimationAccessor(A animation) {
            this.animation = animation;
        }

        @Override
        public A get() {
            return animation;
        }

        @Override
        public String toString() {
            return animation.toString();
        }
    }
}
