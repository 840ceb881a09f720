// Stand-in for GeckoLib's GeckoLibNetworking: how an entity's triggered and stopped animations reach the clients.
package software.bernie.geckolib.service;

import net.minecraft.world.entity.Entity;

public interface GeckoLibNetworking {
    /** The one the server's animated entities send through. */
    GeckoLibNetworking INSTANCE = new GeckoLibNetworking() {
    };

    /** Tells the clients tracking the entity to play the animation on the controller (no client draws it here). */
    default void triggerEntityAnim(Entity entity, boolean is3D, String controller, String animation) {
    }

    /** Tells the clients tracking the entity to stop the triggered animation; a null animation stops any. */
    default void stopTriggeredEntityAnim(Entity entity, boolean is3D, String controller, String animation) {
    }
}
