// Stand-in for GeckoLib's GeoEntity: an animated entity whose animations can be triggered by name.
package software.bernie.geckolib.animatable;

public interface GeoEntity {
    /** Starts a named animation on a controller (no animation runs here). */
    default void triggerAnim(String controller, String animation) {
    }

    /** Stops a triggered animation; a null animation stops whatever runs on the controller. */
    default void stopTriggeredAnim(String controller, String animation) {
    }
}
