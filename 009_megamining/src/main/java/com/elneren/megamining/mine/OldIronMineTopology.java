package com.elneren.megamining.mine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Declarative topology of the Old Iron Mine route, expressed in a local
 * (right, up, ahead) frame.
 */
public final class OldIronMineTopology {
    /**
     * Current layout identity; see {@link #hasExactCleanupPlan(int)}.
     */
    public static final int LAYOUT_VERSION = 19;
    public static final int TERMINAL_COUNT = 3;
    public static final int IRON_NODES = 12;
    public static final int COAL_NODES = 12;
    public static final int COPPER_NODES = 12;
    public static final int MIN_RIGHT = -42;
    public static final int MAX_RIGHT = 40;
    public static final int MIN_UP = -5;
    public static final int MAX_UP = 9;
    public static final int MIN_AHEAD = -8;
    public static final int MAX_AHEAD = 80;

    public enum Axis { FORWARD, SIDE }
    public enum Resource {IRON, COAL, COPPER }
    public enum Resident {ORE_EATER, GALLERY_WEAVER, BLIND_STONEBREAKER }

    /**
     * A local carving coordinate.
     *
     * @param right offset to the right of the mine spine
     * @param up vertical offset
     * @param ahead offset toward mine-forward
     */
    public record Endpoint(int right, int up, int ahead) {}

    /**
     * A straight hallway along one axis.  {@code fixed} is the right
     * coordinate for forward runs and the ahead coordinate for side branches.
     *
     * @param axis {@link Axis#FORWARD} or {@link Axis#SIDE}
     * @param fixed constant transverse coordinate
     * @param floorUp floor layer carved through the whole run
     * @param from first inclusive axial coordinate
     * @param to last inclusive axial coordinate
     * @param rails whether the hallway carries rails (and is wider)
     */
    public record Corridor(Axis axis, int fixed, int floorUp, int from, int to, boolean rails) {
        public Corridor {
            // Equal bounds are allowed and give a one-cell run.
            if (from > to) {
                throw new IllegalArgumentException("Corridor range must be ordered");
            }
        }

        public static Corridor forward(
                int right,
                int floorUp,
                int fromAhead,
                int toAhead,
                boolean rails
        ) {
            return new Corridor(Axis.FORWARD, right, floorUp, fromAhead, toAhead, rails);
        }

        public static Corridor side(int ahead, int floorUp, int fromRight, int toRight, boolean rails) {
            return new Corridor(Axis.SIDE, ahead, floorUp, fromRight, toRight, rails);
        }

        public int halfWidth() {
            return rails ? 2 : 1;
        }

        public List<Endpoint> endpoints() {
            // The first endpoint is always the from end and the second the to end.
            return axis == Axis.FORWARD
                    ? List.of(new Endpoint(fixed, floorUp, from), new Endpoint(fixed, floorUp, to))
                    : List.of(new Endpoint(from, floorUp, fixed), new Endpoint(to, floorUp, fixed));
        }

        /**
         * Whether the endpoint lies on this corridor's floor within its
         * inclusive range and half-width.
         */
        public boolean contains(Endpoint endpoint) {
            int along = axis == Axis.FORWARD ? endpoint.ahead() : endpoint.right();
            // With rails the check accepts five columns across (offsets -2 to 2), otherwise three.
            int across = axis == Axis.FORWARD ? endpoint.right() - fixed : endpoint.ahead() - fixed;
            return endpoint.up() == floorUp
                    && along >= from
                    && along <= to
                    && Math.abs(across) <= halfWidth();
        }
    }

    /**
     * @param right local spine
     * @param startUp floor layer at the top of the descent
     * @param startAhead first ahead coordinate; ahead increases by one per step
     * @param length descent steps
     */
    public record StairRun(int right, int startUp, int startAhead, int length) {
        public int floorAt(int step) {
            // Integer division spreads a drop of five layers over the run and caps it at five.
            // With length 10, steps 0, 2 and 10 give floors 0, -1 and -5. A zero length divides by
            // zero.
            return startUp - Math.min(5, step * 5 / length);
        }

        public Endpoint startEndpoint() {
            return new Endpoint(right, startUp, startAhead);
        }

        public Endpoint endEndpoint() {
            return new Endpoint(right, floorAt(length), startAhead + length);
        }
    }

    /** @param right local spine; forward is {@code ahead} and up is the floor layer */
    public record Junction(int right, int floorUp, int ahead) {}

    /**
     * @param outwardSign {@code -1} for left walls and {@code +1} for right walls
     * @param oreNodes number of deposit slots placed in this terminal
     * @param height carved height
     */
    public record Terminal(
            String id,
            int right,
            int floorUp,
            int ahead,
            Resident resident,
            int outwardSign,
            int oreNodes,
            int radius,
            int height
    ) {
        public int aheadRadius() {
            // Radius 9 gives an ahead radius of 8 and radius 10 gives 9. Any radius below 9 is
            // raised to 8 along ahead.
            return Math.max(8, radius - 1);
        }

        public boolean contains(Endpoint endpoint) {
            // Only the floor layer counts; a point above the floor inside the oval is not
            // contained.
            return endpoint.up() == floorUp && containsColumn(endpoint.right(), endpoint.ahead());
        }

        public boolean containsColumn(int localRight, int localAhead) {
            return normalizedRadius(localRight, localAhead) <= 1.0D;
        }

        /**
         * Columns comfortably inside the arena oval, which are always carved.
         */
        public boolean isGuaranteedCarvedColumn(int localRight, int localAhead) {
            // The 0.946 and 1.054 thresholds leave a band around the rim that is neither
            // guaranteed carved nor stable geology.
            return normalizedRadius(localRight, localAhead) <= 0.946D;
        }

        /**
         * Columns comfortably outside the arena oval, left as stable geology.
         */
        public boolean isStableGeologyColumn(int localRight, int localAhead) {
            return normalizedRadius(localRight, localAhead) > 1.054D;
        }

        private double normalizedRadius(int localRight, int localAhead) {
            // This is an ellipse test in the floor plane. For upper_left (right -30, radius 9,
            // ahead radius 8) the column (-21, 18) scores 81/81 = 1.0, exactly on the rim.
            return square(localRight - right) / (double) square(radius)
                    + square(localAhead - ahead) / (double) square(aheadRadius());
        }

        /**
         * This is an inclusive box test, so boxes that only touch still overlap. Arenas on
         * different floors never overlap.
         */
        public boolean overlaps(Terminal other) {
            return floorUp == other.floorUp
                    && Math.abs(right - other.right) <= radius + other.radius
                    && Math.abs(ahead - other.ahead) <= aheadRadius() + other.aheadRadius();
        }

        /**
         * The cache is circular, so its one radius bounds both axes.
         */
        public boolean overlaps(RewardCache other) {
            return floorUp == other.floorUp()
                    && Math.abs(right - other.right()) <= radius + other.radius()
                    && Math.abs(ahead - other.ahead()) <= aheadRadius() + other.radius();
        }
    }

    /**
     * A circular non-boss reward room at the end of a branch.
     */
    public record RewardCache(String id, int right, int floorUp, int ahead, int radius, int height) {
        public boolean contains(Endpoint endpoint) {
            return endpoint.up() == floorUp && containsColumn(endpoint.right(), endpoint.ahead());
        }

        public boolean containsColumn(int localRight, int localAhead) {
            return square(localRight - right) + square(localAhead - ahead) <= square(radius);
        }
    }

    /**
     * A shared vein slot geometry paired with the resource placed there.
     */
    public record DepositSlot(BossOreVeinTopology.Slot geometry, Resource resource) {
        public int wallInset() {
            return geometry.wallInset();
        }

        public int upOffset() {
            return geometry.upOffset();
        }
    }

    private static final Endpoint ENTRANCE = new Endpoint(0, 0, MIN_AHEAD);

    /**
     * Each endpoint meets exactly one other feature. (0,0,-8) is the entrance, (0,0,42) and
     * (0,-5,52) are the stair ends, and (0,-5,68) lies on the lower cross branch. The four branch
     * tips fall inside a terminal or the reward cache.
     */
    private static final List<Corridor> CORRIDORS = List.of(
            // Entry corridor through the upper junction to the stair head.
            Corridor.forward(0, 0, -8, 42, true),
            // Upper cross branch toward both upper terminals.
            Corridor.side(18, 0, -22, 22, true),
            // Lower corridor from the stair foot to the deep junction.
            Corridor.forward(0, -5, 52, 68, true),
            // Lower cross branch toward the deep terminal and the reward cache.
            Corridor.side(68, -5, -22, 22, true)
    );

    /**
     * The stair starts at the entry corridor's end, (0,0,42), and after 10 steps ends at
     * (0,-5,52), the lower corridor's start. validate requires both ends to lie on a corridor.
     */
    private static final List<StairRun> STAIRS = List.of(new StairRun(0, 0, 42, 10));

    /**
     * Each junction sits where a forward corridor crosses a side branch: ahead 18 on floor 0 and
     * ahead 68 on floor -5.
     */
    private static final List<Junction> JUNCTIONS = List.of(
            new Junction(0, 0, 18),
            new Junction(0, -5, 68)
    );

    private static final List<Terminal> TERMINALS = List.of(
            new Terminal("upper_left", -30, 0, 18, Resident.ORE_EATER, -1, 12, 9, 7),
            new Terminal("upper_right", 30, 0, 18, Resident.GALLERY_WEAVER, 1, 12, 9, 7),
            new Terminal("deep_left", -31, -5, 68, Resident.BLIND_STONEBREAKER, -1, 12, 10, 8)
    );

    /**
     * The east tip of the lower branch, (22,-5,68), sits exactly on this circle's rim: 6 squared
     * is 36, and the inclusive test still counts it.
     */
    private static final RewardCache REWARD_CACHE =
            new RewardCache("foreman_cache", 28, -5, 68, 6, 5);

    /**
     * Slot order is kept, so it decides which slots a terminal's prefix takes. Any resourceIndex
     * other than 0, 1 or 2 fails class initialisation.
     */
    private static final List<DepositSlot> TERMINAL_DEPOSIT_SLOTS = BossOreVeinTopology.introductorySlots().stream()
            .map(slot -> new DepositSlot(slot, switch (slot.resourceIndex()) {
                case 0 -> Resource.IRON;
                case 1 -> Resource.COAL;
                case 2 -> Resource.COPPER;
                default -> throw new IllegalStateException(
                        "Unexpected introductory resource index " + slot.resourceIndex());
            }))
            .toList();

    /**
     * The reward cache currently holds no deposit slots.
     */
    private static final List<DepositSlot> REWARD_DEPOSIT_SLOTS = List.of();

    public static List<Corridor> corridors() {
        return CORRIDORS;
    }

    public static List<StairRun> stairs() {
        return STAIRS;
    }

    public static List<Junction> junctions() {
        return JUNCTIONS;
    }

    public static List<Terminal> terminals() {
        return TERMINALS;
    }

    public static RewardCache rewardCache() {
        return REWARD_CACHE;
    }

    public static Endpoint entrance() {
        return ENTRANCE;
    }

    public static List<DepositSlot> terminalDepositSlots(Terminal terminal) {
        // The result is a prefix view of the shared list, and an oreNodes above its size throws.
        return TERMINAL_DEPOSIT_SLOTS.subList(0, terminal.oreNodes());
    }

    public static List<DepositSlot> rewardDepositSlots() {
        return REWARD_DEPOSIT_SLOTS;
    }

    /**
     * Projects a deposit slot into the terminal's local frame.
     */
    public static BossOreVeinTopology.Cell terminalDepositCell(Terminal terminal, DepositSlot slot) {
        return BossOreVeinTopology.project(slot.geometry(),
                terminal.right(), terminal.ahead(), terminal.outwardSign(), 0, terminal.radius(), terminal.aheadRadius());
    }

    /**
     * With the current bounds width is 83 and depth 89, inside validate's limits of 90 and 100.
     */
    public static int width() { return MAX_RIGHT - MIN_RIGHT + 1; }
    public static int depth() { return MAX_AHEAD - MIN_AHEAD + 1; }

    /**
     * Versions 1 to 4 and 14 to 19 qualify, and 0, negatives and 5 to 13 do not. The current
     * LAYOUT_VERSION, 19, is among them.
     */
    public static boolean hasExactCleanupPlan(int layoutVersion) {
        // Layout versions whose previous placement can be cleaned up exactly.
        return layoutVersion >= 1 && (
                layoutVersion <= 4 || layoutVersion == 14 || layoutVersion == 15
                        || layoutVersion == 16 || layoutVersion == 17 || layoutVersion == 18
                        || layoutVersion == 19);
    }

    /**
     * Checks the invariants of the declarative layout and throws
     * {@link IllegalStateException} on the first violation.
     */
    public static void validate() {
        if (width() > 90 || depth() > 100) {
            throw new IllegalStateException("Old Iron Mine must remain a compact introductory route");
        }
        if (TERMINALS.size() != TERMINAL_COUNT) {
            throw new IllegalStateException("Old Iron Mine must define exactly three boss terminals");
        }
        Set<String> ids = new HashSet<>();
        Set<Resident> residents = new HashSet<>();
        for (Terminal terminal : TERMINALS) {
            if (!ids.add(terminal.id()) || !residents.add(terminal.resident())) {
                throw new IllegalStateException("Boss terminals need unique ids and residents");
            }
            // This bound has to come before terminalDepositSlots below, because subList throws
            // when oreNodes exceeds the shared slot list.
            if (terminal.oreNodes() < 5 || terminal.oreNodes() > TERMINAL_DEPOSIT_SLOTS.size()) {
                throw new IllegalStateException("Each boss terminal needs a bounded visible reserve");
            }
            long ingresses = corridorEndpoints().stream()
                    .filter(terminal::contains)
                    .count();
            // The upper terminals are entered at the upper branch tips, right ±22, and the deep
            // one at (-22,-5,68). Their scores, 64/81 and 81/100, are both under 1.
            if (ingresses != 1L) {
                throw new IllegalStateException("Terminal " + terminal.id() + " needs exactly one ingress");
            }
            for (DepositSlot slot : terminalDepositSlots(terminal)) {
                if (slot.wallInset() < 1 || slot.wallInset() >= terminal.radius()) {
                    throw new IllegalStateException("Terminal vein needs a positive wall inset");
                }
                BossOreVeinTopology.Cell cell = terminalDepositCell(terminal, slot);
                if (!terminal.isGuaranteedCarvedColumn(cell.right(), cell.ahead())) {
                    throw new IllegalStateException("Deposit escaped terminal " + terminal.id());
                }
            }
        }
        // The id set already holds every terminal id, so this also rejects a cache id equal to any
        // terminal's.
        if (!ids.add(REWARD_CACHE.id())) {
            throw new IllegalStateException("The reward cache needs a unique semantic id");
        }
        long cacheIngresses = corridorEndpoints().stream()
                .filter(REWARD_CACHE::contains)
                .count();
        if (cacheIngresses != 1L) {
            throw new IllegalStateException("The non-boss branch must terminate in one visible reward cache");
        }
        for (int corridor = 0; corridor < CORRIDORS.size(); corridor++) {
            for (Endpoint endpoint : CORRIDORS.get(corridor).endpoints()) {
                // Each corridor endpoint must be claimed by exactly one other
                // feature: the entrance, another corridor, a stair, a terminal
                // or the reward cache.
                int assignments = endpointAssignments(endpoint, corridor);
                if (assignments != 1) {
                    throw new IllegalStateException("Corridor endpoint must have one authored purpose: "
                            + endpoint + " assignments=" + assignments);
                }
            }
        }
        for (StairRun stair : STAIRS) {
            if (!corridorContains(stair.startEndpoint())
                    || !corridorContains(stair.endEndpoint())) {
                throw new IllegalStateException("The descent must connect both mine horizons");
            }
        }
        for (int index = 0; index < TERMINALS.size(); index++) {
            for (int rest = index + 1; rest < TERMINALS.size(); rest++) {
                // The upper arenas are currently 60 apart on right against a limit of 18.
                if (TERMINALS.get(index).overlaps(TERMINALS.get(rest))) {
                    throw new IllegalStateException("Boss arenas must not overlap");
                }
            }
            if (TERMINALS.get(index).overlaps(REWARD_CACHE)) {
                throw new IllegalStateException("The reward cache must remain separate from boss arenas");
            }
        }
        long iron = 0L;
        long coal = 0L;
        long copper = 0L;
        for (Terminal terminal : TERMINALS) {
            for (DepositSlot slot : terminalDepositSlots(terminal)) {
                switch (slot.resource()) {
                    case IRON -> iron++;
                    case COAL -> coal++;
                    case COPPER -> copper++;
                }
            }
        }
        // All three terminals take the same twelve-slot prefix, so each total is three times that
        // prefix's count. Twelve of each means the prefix must hold exactly four iron, four coal
        // and four copper.
        if (iron != IRON_NODES || coal != COAL_NODES || copper != COPPER_NODES) {
            throw new IllegalStateException("Finite reserve manifest differs from topology constants");
        }
    }

    private static List<Endpoint> corridorEndpoints() {
        return CORRIDORS.stream()
                .flatMap(corridor -> corridor.endpoints().stream())
                .toList();
    }

    private static int endpointAssignments(Endpoint endpoint, int ownerIndex) {
        // Meeting the entrance counts as one claim.
        int assignments = endpoint.equals(ENTRANCE) ? 1 : 0;
        for (int index = 0; index < CORRIDORS.size(); index++) {
            // Skipping ownerIndex keeps a corridor from claiming its own endpoint.
            if (index != ownerIndex && CORRIDORS.get(index).contains(endpoint)) {
                assignments++;
            }
        }
        for (StairRun stair : STAIRS) {
            // Only exact equality with a stair end counts.
            if (endpoint.equals(stair.startEndpoint()) || endpoint.equals(stair.endEndpoint())) {
                assignments++;
            }
        }
        for (Terminal terminal : TERMINALS) {
            if (terminal.contains(endpoint)) {
                assignments++;
            }
        }
        if (REWARD_CACHE.contains(endpoint)) {
            assignments++;
        }
        return assignments;
    }

    private static boolean corridorContains(Endpoint endpoint) {
        return CORRIDORS.stream().anyMatch(corridor -> corridor.contains(endpoint));
    }
    private static int square(int value) { return value * value; }

    private OldIronMineTopology() {}
}
