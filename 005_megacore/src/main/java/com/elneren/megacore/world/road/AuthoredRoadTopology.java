/*
 * Builds a planar road graph that joins a set of named sites, using only 2-D integer coordinates.
 * plan greedily grows a tree from one root site: each round it prices every way to attach each
 * unconnected site, applies the cheapest one that keeps the whole graph geometrically valid, and
 * repeats. It then adds straight shortcut links between site pairs whose road distance is much
 * longer than their straight-line distance, and checks the result with validate. The geometry
 * helpers at the end enforce a node degree of at most three, forks that spread apart, and
 * corridors that neither cross nor run close alongside each other.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/** Pure geometric authority for the mandatory road graph. It never touches Minecraft blocks. */
public final class AuthoredRoadTopology {
    /**
     * The greatest number of edges any node may have; geometricProblem rejects nodes with more,
     * and attachments are refused at nodes already at this many.
     */
    public static final int MAX_DEGREE = 3;
    /**
     * Distance used as the clearance in several checks: bend attachment, the minimum
     * junction-to-site gap, the minimum shortcut length, the spread forks must reach, and the band
     * in which corridors count as close.
     */
    public static final double CLEARANCE = 64.0;
    /**
     * Hard minimum gap between two corridors that share no endpoint; anything nearer is treated as
     * a crossing.
     */
    public static final double MIN_CORRIDOR_SEPARATION = 32.0;
    public static final double FORK_DIVERGENCE_LENGTH = 128.0;
    public static final double JUNCTION_SPACING = 64.0;
    /**
     * A shortcut is considered only when the current road distance is at least this many times the
     * new route length and also exceeds it by SHORTCUT_GAIN.
     */
    public static final double SHORTCUT_RATIO = 1.5;
    public static final double SHORTCUT_GAIN = 128.0;
    private static final double EPS = 1.0e-7;

    private AuthoredRoadTopology() {}

    /**
     * A graph node; the compact constructor rejects a null or blank id, so every id can serve as a
     * map key.
     */
    public record Point(String id, int x, int z) {
        public Point {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("Missing road node identity");
            }
        }
    }

    /**
     * Undirected edge stored with its ids in lexicographic order, so new Edge("b","a") equals new
     * Edge("a","b") and duplicates are caught by equality; self-loops are rejected.
     */
    public record Edge(String a, String b) {
        public Edge {
            if (a.equals(b)) throw new IllegalArgumentException("Road self edge");
            if (a.compareTo(b) > 0) {
                String tmp = a;
                a = b;
                b = tmp;
            }
        }

        public String key() {
            return a + "|" + b;
        }

        boolean touches(String id) {
            return a.equals(id) || b.equals(id);
        }

        String other(String id) {
            return a.equals(id) ? b : a;
        }
    }

    /**
     * Finished network, holding copies of the nodes (in insertion order, root first) and edges,
     * the number of input sites, and how many shortcuts were added.
     */
    public record Plan(Map<String, Point> points, List<Edge> edges, int sites, int shortcuts) {
        public Plan {
            points = Collections.unmodifiableMap(new LinkedHashMap<>(points));
            edges = List.copyOf(edges);
        }

        public int degree(String id) {
            return (int) edges.stream().filter(e -> e.touches(id)).count();
        }

        /**
         * Total Euclidean length of all edges.
         */
        public double length() {
            return edges.stream().mapToDouble(e -> distance(points.get(e.a), points.get(e.b))).sum();
        }
    }

    /**
     * One candidate way to connect a site. split is the edge it replaces (null for a direct link),
     * junction is a new node on that edge (set only for splits), cost is the added road length,
     * and key breaks ties deterministically.
     */
    private record Insertion(
        Point site,
        Point junction,
        Edge split,
        List<Edge> additions,
        double cost,
        String key) {}

    /**
     * Where one end of a shortcut starts: the site itself when split is null, otherwise a new port
     * node placed on split.
     */
    private record Attachment(Point point, Edge split) {}

    private record Shortcut(
        Map<String, Point> points,
        List<Edge> edges,
        double score,
        String key) {}

    public static Plan plan(Collection<Point> input) {
        return plan(input, point -> true);
    }

    /**
     * Sites are sorted by id so the result does not depend on input order. junctionAllowed can
     * veto any new junction created by splitting an edge.
     */
    public static Plan plan(Collection<Point> input, java.util.function.Predicate<Point> junctionAllowed) {
        List<Point> sites = input.stream().sorted(Comparator.comparing(Point::id)).toList();
        if (sites.isEmpty()) throw new IllegalArgumentException("Road network requires sites");
        Map<String, Point> all = new LinkedHashMap<>();
        Set<String> coordinates = new HashSet<>();
        for (Point p : sites) {
            // Two sites with the same id, or with the same x/z, are both rejected as duplicates.
            if (all.put(p.id, p) != null || !coordinates.add(p.x + "/" + p.z)) {
                throw new IllegalArgumentException("Duplicate authored road site: " + p.id);
            }
        }
        Map<String, Point> connected = new LinkedHashMap<>();
        // The site with id megacore:shelter is the root when present; otherwise the site whose id
        // sorts first.
        Point root = sites.stream().filter(c -> c.id.equals("megacore:shelter")).findFirst().orElse(sites.getFirst());
        connected.put(root.id, root);
        List<Edge> edges = new ArrayList<>();
        // connected also gains junction nodes, so only ids of input sites are counted toward
        // completion.
        while (connected.keySet().stream().filter(all::containsKey).count() < sites.size()) {
            Insertion best = null;
            for (Point site : sites) {
                if (connected.containsKey(site.id)) continue;
                // Empty when no connected node can take a valid direct edge, in which case only
                // bend and split options remain for this site.
                Point target = nearestConnection(connected, edges, site).orElse(null);
                if (target != null) {
                    Insertion option = new Insertion(
                        site,
                        null,
                        null,
                        List.of(new Edge(site.id, target.id)),
                        distance(site, target),
                        site.id + "/node/" + target.id);
                    // better is checked first because accepts validates the whole proposed graph,
                    // which is the costlier test.
                    if (better(option, best) && accepts(connected, edges, option)) best = option;
                }
                for (Edge split : edges) {
                    Point a = connected.get(split.a), b = connected.get(split.b);
                    double length = distance(a, b);
                    double t = projection(site.x, site.z, a, b);
                    // Bend: the site is inserted into the middle of an edge when its foot falls
                    // strictly inside the edge and it lies within CLEARANCE of it; cost is the
                    // detour added.
                    if (t > 0 && t < 1 && pointDistance(site.x, site.z, a, b) < CLEARANCE) {
                        Insertion option = new Insertion(
                            site,
                            null,
                            split,
                            List.of(new Edge(a.id, site.id), new Edge(site.id, b.id)),
                            distance(a, site) + distance(site, b) - length,
                            site.id + "/bend/" + split.key());
                        if (better(option, best) && accepts(connected, edges, option)) best = option;
                    }
                    // Splits are tried only on edges at least FORK_DIVERGENCE_LENGTH long.
                    if (length < FORK_DIVERGENCE_LENGTH) continue;
                    // lo and hi keep the junction at least CLEARANCE from both ends. Example:
                    // a=(0,0), b=(256,0), site=(100,100) gives t=0.39, lo=0.25, hi=0.75. The three
                    // offsets give junctions at (100,0), (64,0) and (164,0), with costs 100, about
                    // 106.3 and about 118.7, so (100,0) wins.
                    double lo = CLEARANCE / length, hi = 1 - lo;
                    for (double offset : new double[] {0, -CLEARANCE / length, CLEARANCE / length}) {
                        double s = Math.clamp(Math.clamp(t, lo, hi) + offset, lo, hi);
                        int x = (int) Math.round(a.x + (b.x - a.x) * s);
                        int z = (int) Math.round(a.z + (b.z - a.z) * s);
                        Point junction = new Point("junction/" + x + "/" + z, x, z);
                        // Skips a junction that would coincide with an existing node or lie closer
                        // than CLEARANCE to the site it serves.
                        if (connected.containsKey(junction.id) || distance(site, junction) < CLEARANCE) continue;
                        Insertion option = new Insertion(
                            site,
                            junction,
                            split,
                            List.of(new Edge(a.id, junction.id), new Edge(junction.id, b.id), new Edge(site.id, junction.id)),
                            distance(site, junction) + distance(a, junction) + distance(junction, b) - length,
                            site.id + "/split/" + split.key() + "/" + junction.id);
                        if (better(option, best) && accepts(connected, edges, option)
                            && junctionAllowed.test(junction)) best = option;
                    }
                }
            }
            if (best == null) {
                throw new IllegalStateException("Cannot connect mandatory road sites with degree/clearance: "
                    + sites.stream().filter(c -> !connected.containsKey(c.id)).map(Point::id).toList());
            }
            // Commits the winning option: add the site and any junction, replace the split edge by
            // the new edges, and re-sort edges by key so later passes see them in a fixed order.
            connected.put(best.site.id, best.site);
            if (best.junction != null) connected.put(best.junction.id, best.junction);
            if (best.split != null) edges.remove(best.split);
            edges.addAll(best.additions);
            edges.sort(Comparator.comparing(Edge::key));
        }
        // addShortcuts changes connected and edges in place.
        int shortcuts = addShortcuts(connected, edges, sites, junctionAllowed);
        Plan result = new Plan(connected, edges, sites.size(), shortcuts);
        validate(result);
        return result;
    }

    static Optional<Point> nearestConnection(Map<String, Point> points, List<Edge> edges, Point site) {
        return nearestConnection(points, edges, site, Comparator.comparing(Point::id));
    }

    /**
     * Returns the nearest connected node (ties broken by tieBreak) that can take a direct edge to
     * site without breaking degree, fork or corridor rules.
     */
    static Optional<Point> nearestConnection(
        Map<String, Point> points,
        List<Edge> edges,
        Point site,
        Comparator<Point> tieBreak) {
        if (points.containsKey(site.id)) throw new IllegalArgumentException("Road attachment is already in the graph: " + site.id);
        // A node on the exact same coordinates would make a degenerate edge, so no attachment is
        // offered.
        if (points.values().stream().anyMatch(p -> p.x == site.x && p.z == site.z)) return Optional.empty();
        // The proposed map includes site so the corridor checks can look up its coordinates.
        Map<String, Point> proposed = new LinkedHashMap<>(points);
        proposed.put(site.id, site);
        return points.values().stream()
            .sorted(Comparator.comparingDouble((Point p) -> distance(p, site)).thenComparing(tieBreak))
            .filter(parent -> attachmentProblem(proposed, edges, parent, site) == null)
            .findFirst();
    }

    /**
     * Returns a reason string when parent cannot take a new edge to site, or null when it can; it
     * checks only rules the new edge can break.
     */
    private static String attachmentProblem(Map<String, Point> points, List<Edge> edges, Point parent, Point site) {
        if (distance(parent, site) < 8) return "Degenerate road";
        if (degree(edges, parent.id) >= MAX_DEGREE) return "Road degree exceeds three: " + parent.id;
        Edge addition = new Edge(parent.id, site.id);
        for (Edge existing : edges) {
            if (existing.touches(parent.id)) {
                // Edges already at parent share an endpoint with the new edge, so instead of the
                // corridor test they must form a fork that spreads from it.
                if (!forkSeparates(parent, points.get(existing.other(parent.id)), site)) {
                    return "Road arms do not separate within the junction approach: " + parent.id;
                }
                continue;
            }
            String problem = edgePairProblem(points, addition, existing);
            if (problem != null) return problem;
        }
        return null;
    }

    /**
     * True when a is cheaper by more than EPS, or costs the same within EPS and has the smaller
     * key; with no current best, any option wins.
     */
    private static boolean better(Insertion a, Insertion b) {
        return b == null || a.cost < b.cost - EPS
            || Math.abs(a.cost - b.cost) < EPS && a.key.compareTo(b.key) < 0;
    }

    /**
     * Applies the option to copies of the graph and accepts it only when the full geometric check
     * finds nothing.
     */
    private static boolean accepts(Map<String, Point> points, List<Edge> edges, Insertion option) {
        Map<String, Point> next = new LinkedHashMap<>(points);
        next.put(option.site.id, option.site);
        if (option.junction != null) next.put(option.junction.id, option.junction);
        List<Edge> proposed = new ArrayList<>(edges);
        proposed.remove(option.split);
        proposed.addAll(option.additions);
        return geometricProblem(next, proposed) == null;
    }

    /**
     * Each round finds the single best shortcut across all site pairs and applies it by replacing
     * the contents of points and edges. It stops after a round with no valid candidate, or after
     * as many rounds as there are sites, and returns the number applied.
     */
    private static int addShortcuts(
        Map<String, Point> points,
        List<Edge> edges,
        List<Point> sites,
        java.util.function.Predicate<Point> junctionAllowed) {
        int count = 0;
        // Caches junctionAllowed per port point across all rounds, so the predicate is asked at
        // most once for each distinct point.
        Map<Point, Boolean> admittedJunctions = new HashMap<>();
        for (; count < sites.size(); count++) {
            Shortcut best = null;
            for (int i = 0; i < sites.size(); i++){
                Point a = sites.get(i);
                // Road distances from a are computed once per site per round, on the graph as it
                // stands before any candidate is added.
                Map<String, Double> distances = distances(points, edges, a.id);
                for (int j = i + 1; j < sites.size(); j++) {
                    Point b = sites.get(j);
                    double length = distance(a, b);
                    double existing = distances.getOrDefault(b.id, Double.POSITIVE_INFINITY);
                    // Pairs farther apart than 2400 are never linked. Example: a straight distance
                    // of 1000 needs a road distance of at least 1500 to pass the ratio, and at
                    // least 1128 for the gain.
                    if (length > 2400
                        || existing < length * SHORTCUT_RATIO || existing - length < SHORTCUT_GAIN) continue;
                    for (Attachment from : attachments(a, b, points, edges)) {
                        for (Attachment to : attachments(b, a, points, edges)) {
                            // Both ends on the same point, or both ports on the same edge, cannot
                            // form a separate link.
                            if (from.point.id.equals(to.point.id) || from.split != null && from.split.equals(to.split)) {
                                continue;
                            }
                            double built = distance(from.point, to.point);
                            double route = distance(a, from.point) + built + distance(to.point, b);
                            // The route through the chosen ports must itself pass the ratio and
                            // gain tests. For example, a road distance of 1800 with direct ends
                            // 1000 apart gives a score of (1800-1000)/1000 = 0.8 saved per unit
                            // built.
                            if (built < CLEARANCE || existing < route * SHORTCUT_RATIO || existing - route < SHORTCUT_GAIN) {
                                continue;
                            }
                            double score = (existing - route) / built;
                            String key = a.id + "/" + b.id + "/" + from.point.id + "/" + to.point.id;
                            // Candidates that cannot beat the current best (higher score, or equal
                            // score and smaller key) are dropped before the costly simulation.
                            if (best != null && (score < best.score - EPS
                                || Math.abs(score - best.score) < EPS && key.compareTo(best.key) >= 0)) {
                                continue;
                            }
                            LinkedHashMap<String, Point> next = new LinkedHashMap<>(points);
                            ArrayList<Edge> proposed = new ArrayList<>(edges);
                            attach(next, proposed, from);
                            attach(next, proposed, to);
                            Edge link = new Edge(from.point.id, to.point.id);
                            // If the link is already an edge, adding it again would duplicate it.
                            if (proposed.contains(link)) continue;
                            proposed.add(link);
                            if (geometricProblem(next, proposed) == null
                                && (from.split == null
                                || admittedJunctions.computeIfAbsent(from.point, junctionAllowed::test))
                                && (to.split == null
                                || admittedJunctions.computeIfAbsent(to.point, junctionAllowed::test))) {
                                best = new Shortcut(next, proposed, score, key);
                            }
                        }
                    }
                }
            }
            if (best == null) break;
            // Replaced in place because these are the caller's connected map and edge list.
            points.clear();
            points.putAll(best.points);
            edges.clear();
            edges.addAll(best.edges);
            edges.sort(Comparator.comparing(Edge::key));
        }
        return count;
    }

    /**
     * Lists where a shortcut from site toward another site may begin: the site itself when it has
     * a free degree, plus new ports placed on each edge at the site.
     */
    private static List<Attachment> attachments(Point site, Point toward, Map<String, Point> points, List<Edge> edges) {
        List<Attachment> result = new ArrayList<>();
        if (degree(edges, site.id) < MAX_DEGREE) result.add(new Attachment(site, null));
        for (Edge edge : edges) {
            if (!edge.touches(site.id)) continue;
            Point other = points.get(edge.other(site.id));
            double length = distance(site, other);
            // Ports stay at least CLEARANCE from the far end, and within the larger of 256 and a
            // quarter of the distance to toward. Example: an edge of length 500 with toward 1600
            // away gives limit min(436, 400) = 400, with ports tried at 64, 128, 400 and the
            // clamped projection of toward.
            double limit = Math.min(length - CLEARANCE, Math.max(256, distance(site, toward) * .25));
            // An edge shorter than twice CLEARANCE has no room for a port.
            if (limit < CLEARANCE) continue;
            Set<String> used = new HashSet<>();
            for (double along : new double[] {
                CLEARANCE, FORK_DIVERGENCE_LENGTH, limit, Math.clamp(projection(toward.x, toward.z, site, other) * length, CLEARANCE, limit)
            }) {
                if (along > limit) continue;
                double t = along / length;
                int x = (int) Math.round(site.x + (other.x - site.x) * t);
                int z = (int) Math.round(site.z + (other.z - site.z) * t);
                Point port = new Point("junction/" + x + "/" + z, x, z);
                // Ports that coincide with an existing node, or repeat an earlier port on this
                // edge, are skipped.
                if (!points.containsKey(port.id) && used.add(port.id)) result.add(new Attachment(port, edge));
            }
        }
        return result;
    }

    /**
     * Inserts a port into the graph by splitting its edge into two halves; attaching at the site
     * itself changes nothing.
     */
    private static void attach(Map<String, Point> points, List<Edge> edges, Attachment attachment) {
        if (attachment.split == null) return;
        points.put(attachment.point.id, attachment.point);
        edges.remove(attachment.split);
        edges.add(new Edge(attachment.split.a, attachment.point.id));
        edges.add(new Edge(attachment.point.id, attachment.split.b));
    }

    /**
     * Dijkstra's shortest paths from start, using Euclidean edge lengths. The next node is found
     * by scanning all unvisited nodes, ties going to the smaller id; nodes that cannot be reached
     * are absent from the result.
     */
    public static Map<String, Double> distances(Map<String, Point> points, List<Edge> edges, String start) {
        Map<String, Double> result = new HashMap<>();
        Set<String> visited = new HashSet<>();
        result.put(start, 0d);
        while (true) {
            String current = result.keySet().stream().filter(id -> !visited.contains(id))
                .min(Comparator.<String>comparingDouble(result::get).thenComparing(Comparator.naturalOrder())).orElse(null);
            if (current == null) return result;
            visited.add(current);
            for (Edge edge : edges) {
                if (edge.touches(current)) {
                    String other = edge.other(current);
                    double d = result.get(current) + distance(points.get(current), points.get(other));
                    // Keeps the shorter of the known and new distances; an already settled node
                    // never shrinks, because it was taken at its minimum.
                    result.merge(other, d, Math::min);
                }
            }
        }
    }

    /**
     * Throws on the first geometric problem, or when the paths from the first node fail to reach
     * every node. An empty plan passes the connectivity check.
     */
    public static void validate(Plan plan) {
        String problem = geometricProblem(plan.points, plan.edges);
        if (problem != null) throw new IllegalStateException(problem);
        if (!plan.points.isEmpty() && distances(plan.points, plan.edges, plan.points.keySet().iterator().next()).size()
            != plan.points.size()) throw new IllegalStateException("Disconnected road graph");
    }

    /**
     * Returns the first problem found, checking in order: duplicate edges, unknown endpoints,
     * edges shorter than 8, degree, fork spread at every pair of arms, then every pair of edges.
     * The pair check costs time quadratic in the number of edges.
     */
    private static String geometricProblem(Map<String, Point> points, List<Edge> edges) {
        if (new HashSet<>(edges).size() != edges.size()) return "Duplicate road edge";
        Map<String, List<String>> peers = new HashMap<>();
        for (Edge e : edges) {
            if (!points.containsKey(e.a) || !points.containsKey(e.b)) return "Unknown road endpoint";
            if (distance(points.get(e.a), points.get(e.b)) < 8) return "Degenerate road";
            peers.computeIfAbsent(e.a, k -> new ArrayList<>()).add(e.b);
            peers.computeIfAbsent(e.b, k -> new ArrayList<>()).add(e.a);
        }
        for (var entry : peers.entrySet()) {
            if (entry.getValue().size() > MAX_DEGREE) return "Road degree exceeds three: " + entry.getKey();
            Point center = points.get(entry.getKey());
            List<String> neighbors = entry.getValue();
            for (int i = 0; i < neighbors.size(); i++) {
                for (int j = i + 1; j < neighbors.size(); j++) {
                    if (!forkSeparates(center, points.get(neighbors.get(i)), points.get(neighbors.get(j)))) {
                        return "Road arms do not separate within the junction approach: " + center.id;
                    }
                }
            }
        }
        for (int i = 0; i < edges.size(); i++){
            for (int j = i + 1; j < edges.size(); j++) {
                String problem = edgePairProblem(points, edges.get(i), edges.get(j));
                if (problem != null) return problem;
            }
        }
        return null;
    }

    /**
     * Edges sharing an endpoint are left to the fork check. Others must be at least
     * MIN_CORRIDOR_SEPARATION apart, and if closer than CLEARANCE they may stay in each other's
     * band for at most FORK_DIVERGENCE_LENGTH, measured along either edge.
     */
    private static String edgePairProblem(Map<String, Point> points, Edge a, Edge b) {
        if (a.touches(b.a) || a.touches(b.b)) return null;
        Point aa = points.get(a.a), ab = points.get(a.b), ba = points.get(b.a), bb = points.get(b.b);
        double separation = segmentDistance(aa, ab, ba, bb);
        if (separation + EPS < MIN_CORRIDOR_SEPARATION) return "Crossing or close road corridors: " + a.key() + " / " + b.key();
        if (separation < CLEARANCE && (closeRunLength(aa, ab, ba, bb) > FORK_DIVERGENCE_LENGTH
            || closeRunLength(ba, bb, aa, ab) > FORK_DIVERGENCE_LENGTH)) {
            return "Prolonged close road corridors: " + a.key() + " / " + b.key();
        }
        return null;
    }

    private static int degree(List<Edge> edges, String id) { return (int) edges.stream().filter(e -> e.touches(id)).count(); }

    /**
     * Each arm is sampled at run = min(128, shorter arm length) from center and must be at least
     * CLEARANCE*run/128 from the other arm. For two long arms at angle θ below 90°, that is
     * 128·sinθ ≥ 64, so they need about 30° of spread; obtuse arms always pass.
     */
    public static boolean forkSeparates(Point center, Point a, Point b) {
        double run = Math.min(FORK_DIVERGENCE_LENGTH, Math.min(distance(center, a), distance(center, b)));
        double required = CLEARANCE * run / FORK_DIVERGENCE_LENGTH;
        double ta = run / distance(center, a);
        double tb = run / distance(center, b);
        return pointDistance(center.x + (a.x - center.x) * ta, center.z + (a.z - center.z) * ta, center, b) + EPS >= required
            && pointDistance(center.x + (b.x - center.x) * tb, center.z + (b.z - center.z) * tb, center, a) + EPS >= required;
    }

    /**
     * Length along segment ab that lies within CLEARANCE of segment cd. That region is a band
     * around cd plus discs at its ends, a convex shape, so the line meets it in a single interval
     * and its first and last points suffice.
     */
    public static double closeRunLength(Point a, Point b, Point c, Point d) {
        double length = distance(a, b), peerLength = distance(c, d);
        double ux = (b.x - a.x) / length, uz = (b.z - a.z) / length;
        double vx = (d.x - c.x) / peerLength, vz = (d.z - c.z) / peerLength;
        double[] interval = {0, length};
        double first = Double.POSITIVE_INFINITY, last = Double.NEGATIVE_INFINITY;
        // The first clip keeps positions whose projection falls along cd, the second keeps those
        // within CLEARANCE to either side of it.
        if (clip(interval, (a.x - c.x) * vx + (a.z - c.z) * vz, ux * vx + uz * vz, 0, peerLength)
            && clip(interval, (a.x - c.x) * -vz + (a.z - c.z) * vx, ux * -vz + uz * vx,
                -CLEARANCE, CLEARANCE)) {
            first = interval[0];
            last = interval[1];
        }
        // The discs of radius CLEARANCE around c and d cover positions beyond cd's ends.
        for (Point end : List.of(c, d)) {
            double along = (end.x - a.x) * ux + (end.z - a.z) * uz;
            double side = (end.x - a.x) * -uz + (end.z - a.z) * ux;
            if (Math.abs(side) >= CLEARANCE) continue;
            double reach = Math.sqrt(CLEARANCE * CLEARANCE - side * side);
            double lo = Math.max(0, along - reach), hi = Math.min(length, along + reach);
            if (lo <= hi) {
                first = Math.min(first, lo);
                last = Math.max(last, hi);
            }
        }
        return Math.max(0, last - first);
    }

    /**
     * Narrows interval to the parameters s where origin + slope·s lies in [lo, hi]; a near-zero
     * slope keeps all or none. Returns whether anything is left.
     */
    private static boolean clip(double[] interval, double origin, double slope, double lo, double hi) {
        if (Math.abs(slope) < EPS) return origin >= lo && origin <= hi;
        double a = (lo - origin) / slope, b = (hi - origin) / slope;
        interval[0] = Math.max(interval[0], Math.min(a, b));
        interval[1] = Math.min(interval[1], Math.max(a, b));
        return interval[0] <= interval[1];
    }

    /**
     * The coordinates are cast to double before subtracting, so large ints cannot overflow.
     */
    public static double distance(Point a, Point b) { return Math.hypot((double)a.x - b.x, (double)a.z - b.z); }

    public static double angle(Point center, Point a, Point b) {
        double ax = (double)a.x - center.x, az = (double)a.z - center.z;
        double bx = (double)b.x - center.x, bz = (double)b.z - center.z;
        // The cosine is clamped to [-1, 1] because rounding can push it just past the domain of
        // acos.
        return Math.toDegrees(Math.acos(Math.clamp((ax * bx + az * bz) / (Math.hypot(ax, az) * Math.hypot(bx, bz)), -1.0, 1.0)));
    }

    /**
     * Parameter of the foot of the perpendicular on the infinite line through a and b: 0 at a, 1
     * at b, outside that range beyond the ends.
     */
    public static double projection(double x, double z, Point a, Point b) {
        double dx = (double)b.x - a.x, dz = (double)b.z - a.z;
        return ((x - a.x) * dx + (z - a.z) * dz) / (dx * dx + dz * dz);
    }

    /**
     * Clamping the parameter to [0, 1] gives the distance to the segment, not to the line.
     */
    public static double pointDistance(double x, double z, Point a, Point b) {
        double t = Math.clamp(projection(x, z, a, b), 0.0, 1.0);
        return Math.hypot(x - (a.x + ((double)b.x - a.x) * t), z - (a.z + ((double)b.z - a.z) * t));
    }

    /**
     * Strictly crossing segments are at distance 0; otherwise, in 2-D, the nearest pair always
     * involves an endpoint, so the minimum of the four endpoint-to-segment distances is exact.
     */
    public static double segmentDistance(Point a, Point b, Point c, Point d) {
        double abC = cross(a, b, c), abD = cross(a, b, d), cdA = cross(c, d, a), cdB = cross(c, d, b);
        if (abC * abD < 0 && cdA * cdB < 0) return 0;
        return Math.min(Math.min(pointDistance(a.x, a.z, c, d), pointDistance(b.x, b.z, c, d)),
            Math.min(pointDistance(c.x, c.z, a, b), pointDistance(d.x, d.z, a, b)));
    }

    /**
     * Twice the signed area of triangle abc; its sign tells which side of line ab point c lies on.
     */
    private static double cross(Point a, Point b, Point c) {
        return ((double)b.x - a.x) * ((double)c.z - a.z) - ((double)b.z - a.z) * ((double)c.x - a.x);
    }
}
