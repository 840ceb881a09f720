/*
 * Checks whether a block column lies close to one planned road edge and far enough from the other
 * planned edges. The constructor validates the plan and indexes every edge into 128-block grid
 * cells that cover its padded bounding box. forEdge binds a Constraint to one planned edge, and
 * allows compares only against the edges indexed in the tested column's cell.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RoadRouteEnvelope {
    static final double MAX_DEVIATION = 24.0;
    static final double SEPARATION = 32.0;
    private static final int CELL = 128;
    private final AuthoredRoadTopology.Plan plan;
    private final Map<Long, List<AuthoredRoadTopology.Edge>> buckets;

    public RoadRouteEnvelope(AuthoredRoadTopology.Plan plan) {
        AuthoredRoadTopology.validate(plan);
        this.plan = plan;
        var mutable = new HashMap<Long, List<AuthoredRoadTopology.Edge>>();
        int margin = 64;
        for (var edge : plan.edges()) {
            var from = plan.points().get(edge.a()); var to = plan.points().get(edge.b());
            // The 64-block margin pads the box. An edge from x 0 to 100 therefore lands in cells
            // -1 through 1, since floorDiv of -64 and 164 by 128 gives -1 and 1.
            for (int cx = Math.floorDiv(Math.min(from.x(), to.x()) - margin, CELL); cx <= Math.floorDiv(Math.max(from.x(), to.x()) + margin, CELL); cx++)
                for (int cz = Math.floorDiv(Math.min(from.z(), to.z()) - margin, CELL); cz <= Math.floorDiv(Math.max(from.z(), to.z()) + margin, CELL); cz++)
                    mutable.computeIfAbsent(key(cx, cz), ignored -> new ArrayList<>()).add(edge);
        }
        // The lists and the map are copied into immutable forms, so the buckets cannot change
        // after construction.
        var frozen = new HashMap<Long, List<AuthoredRoadTopology.Edge>>();
        mutable.forEach((key, value) -> frozen.put(key, List.copyOf(value)));
        buckets = Map.copyOf(frozen);
    }

    /**
     * Throws IllegalArgumentException for any edge not contained in the plan's edge set.
     */
    public Constraint forEdge(String from, String to) {
        var edge = new AuthoredRoadTopology.Edge(from, to);
        if (!plan.edges().contains(edge)) {
            throw new IllegalArgumentException("Unplanned road edge: " + edge.key());
        }
        return new Constraint(edge);
    }

    /**
     * Packs cell x into the high 32 bits and z into the low 32. Masking z keeps a negative z from
     * sign-extending over x, so (1, -1) packs to 0x00000001FFFFFFFF.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFF_FFFFL); }

    public final class Constraint {
        private final AuthoredRoadTopology.Edge edge;
        private final AuthoredRoadTopology.Point from;
        private final AuthoredRoadTopology.Point to;

        private Constraint(AuthoredRoadTopology.Edge edge) {
            this.edge = edge;
            this.from = plan.points().get(edge.a());
            this.to = plan.points().get(edge.b());
        }

        public boolean allows(int x, int z) { return allows(x, z, 0.0); }

        /**
         * A positive halo loosens every test. It allows more own-edge deviation, tolerates more
         * closeness to peers and widens the junction exemption.
         */
        boolean allows(int x, int z, double halo) {
            double own = AuthoredRoadTopology.pointDistance(x, z, from, to);
            double endDistance = Math.min(Math.hypot(x - from.x(), z - from.z()), Math.hypot(x - to.x(), z - to.z()));
            // Allowed deviation grows with distance to the nearer endpoint as 6 + 0.2 ×
            // endDistance. That gives 12 at 30 blocks, and the value is capped at 24 from 90
            // blocks on.
            if (own > Math.min(MAX_DEVIATION, 6 + endDistance * 0.20) + halo) {
                return false;
            }
            for (var other : buckets.getOrDefault(key(Math.floorDiv(x, CELL), Math.floorDiv(z, CELL)), List.of())) {
                if (other.equals(edge)) {
                    continue;
                }
                String common = other.touches(edge.a()) ? edge.a() : other.touches(edge.b()) ? edge.b() : null;
                double separation = SEPARATION;
                if (common != null) {
                    // Near a shared junction the required separation tapers off.
                    var junction = plan.points().get(common);
                    double radius = Math.hypot(x - junction.x(), z - junction.z());
                    if (radius <= 12.0 + halo) {
                        continue;
                    }
                    // Within 12 blocks of the junction, peers are ignored. Beyond that, separation
                    // grows by 0.4 per extra block, for example 16 at radius 52, and reaches the
                    // full 32 at radius 92.
                    separation = Math.min(SEPARATION, (radius - 12.0) * 0.4);
                }
                double peer = AuthoredRoadTopology.pointDistance(x, z, plan.points().get(other.a()), plan.points().get(other.b()));
                // Rejects the column unless the peer edge's distance exceeds the own-edge distance
                // by at least the required separation.
                if (peer + halo < own + separation) {
                    return false;
                }
            }
            return true;
        }
    }

}
