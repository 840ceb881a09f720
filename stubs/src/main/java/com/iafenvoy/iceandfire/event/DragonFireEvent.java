// Stand-in for Ice and Fire's DragonFireEvent: a dragon is about to breathe (cancellable), and Post after it did.
package com.iafenvoy.iceandfire.event;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class DragonFireEvent extends Event implements ICancellableEvent {
    private final DragonBaseEntity dragon;

    public DragonFireEvent(DragonBaseEntity dragon) {
        this.dragon = dragon;
    }

    public DragonBaseEntity getDragon() { return dragon; }

    /** Posted after the breath left the dragon; kept apart so that listeners of the first do not see it. */
    public static class Post extends Event implements ICancellableEvent {
        private final DragonBaseEntity dragon;

        public Post(DragonBaseEntity dragon) {
            this.dragon = dragon;
        }

        public DragonBaseEntity getDragon() { return dragon; }
    }
}
