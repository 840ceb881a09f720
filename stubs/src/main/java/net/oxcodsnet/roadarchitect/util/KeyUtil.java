// Stand-in for RoadArchitect's key helpers: edge and path keys join the two node ids in sorted order.
package net.oxcodsnet.roadarchitect.util;

public final class KeyUtil {
    private static final String SEPARATOR = "|";

    private KeyUtil() {
    }

    public static String edgeKey(String a, String b) {
        return a.compareTo(b) <= 0 ? a + SEPARATOR + b : b + SEPARATOR + a;
    }

    public static String pathKey(String a, String b) {
        return edgeKey(a, b);
    }

    public static String[] parseEdgeKey(String key) {
        return key.split("\\|", -1);
    }

    public static String[] parsePathKey(String key) {
        return parseEdgeKey(key);
    }
}
