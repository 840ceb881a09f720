// Stand-in for RoadArchitect's decoration helpers: arc-length prefix and evenly spaced markers.
package net.oxcodsnet.roadarchitect.util;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

public final class PathDecorUtil {
    /** A marker at path index `index`, the `k`-th multiple of the spacing along the path. */
    public record Marker(int index, long k) {
    }

    private PathDecorUtil() {
    }

    /** prefix[i] is the horizontal path length from point 0 to point i. */
    public static double[] computePrefix(List<BlockPos> points) {
        double[] prefix = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            BlockPos a = points.get(i - 1);
            BlockPos b = points.get(i);
            prefix[i] = prefix[i - 1] + Math.hypot(b.getX() - a.getX(), b.getZ() - a.getZ());
        }
        return prefix;
    }

    /** One marker per spacing, at lengths offset + k * spacing, on the first index reaching it. */
    public static List<Marker> markersInWindow(double[] prefix, int from, int to, double spacing, double offset) {
        List<Marker> result = new ArrayList<>();
        if (spacing <= 0.0D || from >= to) return result;
        long k = Math.max(0L, (long) Math.ceil((prefix[from] - offset) / spacing));
        for (int index = from; index < to && index < prefix.length; index++) {
            while (offset + k * spacing <= prefix[index]) {
                if (result.isEmpty() || result.getLast().index() != index) result.add(new Marker(index, k));
                k++;
            }
        }
        return result;
    }
}
