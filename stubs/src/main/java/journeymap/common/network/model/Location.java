// Stand-in for JourneyMap's teleport Location model: only the members this project calls.
package journeymap.common.network.model;

public interface Location {
    double getX();

    double getY();

    double getZ();

    String getDim();
}
