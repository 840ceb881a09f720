// Stand-in for RoadArchitect's path manager: the hook target only; roads here are computed by the caller.
package net.oxcodsnet.roadarchitect.handlers;

public final class PathFinderManager {
    private PathFinderManager() {
    }
}
