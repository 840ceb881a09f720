// Stand-in for GeckoLib's GeoEntity: an animated entity whose animations can be triggered by name.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.service.GeckoLibNetworking;

public interface GeoEntity {
    /** Starts a named animation on a controller: the server sends it to the clients (no animation runs here). */
    default void triggerAnim(String controller, String animation) {
        if (this instanceof Entity entity && !entity.level().isClientSide())
            GeckoLibNetworking.INSTANCE.triggerEntityAnim(entity, false, controller, animation);
    }

    /** Stops a triggered animation; a null animation stops whatever runs on the controller. */
    default void stopTriggeredAnim(String controller, String animation) {
        if (this instanceof Entity entity && !entity.level().isClientSide())
            GeckoLibNetworking.INSTANCE.stopTriggeredEntityAnim(entity, false, controller, animation);
    }
}
