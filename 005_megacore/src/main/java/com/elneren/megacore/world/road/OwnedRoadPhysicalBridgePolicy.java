/*
 * Decides, for one sample of a sampled road profile, whether the road can rest on surface
 * earthwork, must become a short physical bridge, or is rejected with a reason code. evaluate
 * checks the current sample first, then walks outward both ways with findBank to the nearest
 * stable bank. stableBank requires the bank and the next BANK_SAMPLE_COUNT samples beyond it to
 * pass. Between the two banks it checks availability, obstruction and depth, then limits the span
 * and the rise between the bank targets.
 */
package com.elneren.megacore.world.road;

import java.util.List;

final class OwnedRoadPhysicalBridgePolicy {
    static final double SAMPLE_SPACING = 1.0D;
    /**
     * Evaluates to 3, so stableBank inspects four samples: the bank itself and three farther out.
     */
    static final int BANK_SAMPLE_COUNT = Math.max(1, (int) Math.ceil(2.25D));

    private OwnedRoadPhysicalBridgePolicy() {
    }

    static Evaluation evaluate(List<Sample> samples, int currentIndex) {
        if (samples == null || samples.isEmpty() || currentIndex < 0 || currentIndex >= samples.size()
                || samples.stream().anyMatch(candidate -> candidate == null)) {
            throw new IllegalArgumentException("Physical bridge samples and current index must be present");
        }
        // Strictly increasing distances also ensure a positive span later, because the two banks
        // lie on opposite sides of the current index.
        for (int index = 1; index < samples.size(); index++) {
            if (samples.get(index).distance() <= samples.get(index - 1).distance()) {
                throw new IllegalArgumentException("Physical bridge sample distances must increase");
            }
        }
        Sample current = samples.get(currentIndex);
        if (!current.available()) {
            return Evaluation.rejected(OwnedRoadTrace.ReasonCode.PHYSICAL_BRIDGE_REGION_UNAVAILABLE);
        }
        if (!current.replaceable()) {
            return Evaluation.rejected(OwnedRoadTrace.ReasonCode.PHYSICAL_BRIDGE_OBSTRUCTED);
        }
        double currentDepth = current.depth();
        // A sample not flagged as needing a bridge, whose depth passes the surface earthwork
        // rules, ends here without any bank search.
        if (!current.bridgeRequired()
                && OwnedRoadConstructionRules.acceptsSurfaceEarthwork(currentDepth)) {
            return Evaluation.surface();
        }
        // Negative depth means the target lies below the surface; such a sample is never bridged
        // and is reported as an excessive cut.
        if (currentDepth < 0.0D) {
            return Evaluation.rejected(OwnedRoadTrace.ReasonCode.SURFACE_CUT_EXCEEDED);
        }

        BankSearch left = findBank(samples, currentIndex, -1);
        BankSearch right = findBank(samples, currentIndex, 1);
        // An unavailable sample met during either search rejects the whole evaluation.
        if (left.unavailable() || right.unavailable()) {
            return Evaluation.rejected(OwnedRoadTrace.ReasonCode.PHYSICAL_BRIDGE_REGION_UNAVAILABLE);
        }
        // With a bank missing, the reason is UNSTABLE_BANK when either side found a bank or passed
        // a surface-acceptable sample, and SPAN_EXCEEDED when neither did.
        if (left.index() < 0 || right.index() < 0) {
            OwnedRoadTrace.ReasonCode reason = left.supportWitness() || right.supportWitness()
                    ? OwnedRoadTrace.ReasonCode.PHYSICAL_BRIDGE_UNSTABLE_BANK
                    : OwnedRoadTrace.ReasonCode.PHYSICAL_BRIDGE_SPAN_EXCEEDED;
            return Evaluation.rejected(reason);
        }

        Sample leftBank = samples.get(left.index());
        Sample rightBank = samples.get(right.index());
        double span = rightBank.distance() - leftBank.distance();
        // Each limit carries a small tolerance, so a value exactly at 10, 48, 3 or 0.125 still
        // passes.
        if (span > 10.00000001D) {
            return Evaluation.rejected(OwnedRoadTrace.ReasonCode.PHYSICAL_BRIDGE_SPAN_EXCEEDED);
        }
        double maximumDepth = 0.0D;
        // The banks are included, and maximumDepth starts at 0, so cut samples never make it
        // negative.
        for (int index = left.index(); index <= right.index(); index++) {
            Sample sample = samples.get(index);
            if (!sample.available()) {
                return Evaluation.rejected(OwnedRoadTrace.ReasonCode.PHYSICAL_BRIDGE_REGION_UNAVAILABLE);
            }
            if (!sample.replaceable()
                    || sample.depth() < -2.0D) {
                return Evaluation.rejected(OwnedRoadTrace.ReasonCode.PHYSICAL_BRIDGE_OBSTRUCTED);
            }
            maximumDepth = Math.max(maximumDepth, sample.depth());
        }
        if (maximumDepth > 48.00000001D) {
            return Evaluation.rejected(OwnedRoadTrace.ReasonCode.PHYSICAL_BRIDGE_DEPTH_EXCEEDED);
        }
        double rise = Math.abs(rightBank.targetY() - leftBank.targetY());
        // Both the rise and its slope are capped: with span 8, a rise of 1 (slope 0.125) passes,
        // while a rise of 1.5 (slope 0.1875) is rejected.
        if (rise > 3.00000001D
                || rise / span > 0.12500001D) {
            return Evaluation.rejected(OwnedRoadTrace.ReasonCode.PHYSICAL_BRIDGE_RISE_EXCEEDED);
        }
        return Evaluation.bridge(leftBank.distance(), rightBank.distance(), span, maximumDepth);
    }

    /**
     * Walks outward in the given direction and returns the first index where stableBank holds;
     * running off the list returns index -1. supportWitness records whether any sample passed on
     * the way was fit for surface earthwork.
     */
    private static BankSearch findBank(List<Sample> samples, int currentIndex, int direction) {
        boolean supportWitness = false;
        for (int candidate = currentIndex + direction; candidate >= 0 && candidate < samples.size();
                candidate += direction) {
            Sample sample = samples.get(candidate);
            if (!sample.available()) {
                return BankSearch.unavailableSearch(supportWitness);
            }
            if (!sample.bridgeRequired()
                    && OwnedRoadConstructionRules.acceptsSurfaceEarthwork(sample.depth())) {
                supportWitness = true;
            }
            if (stableBank(samples, candidate, direction)) {
                return BankSearch.found(candidate);
            }
        }
        return BankSearch.missing(supportWitness);
    }

    /**
     * With count 3, a bank at index 5 searched leftward also needs indexes 4, 3 and 2, and running
     * off the list fails the check.
     */
    private static boolean stableBank(List<Sample> samples, int innerIndex, int outwardDirection) {
        for (int step = 0; step <= BANK_SAMPLE_COUNT; step++) {
            int index = innerIndex + outwardDirection * step;
            if (index < 0 || index >= samples.size()) {
                return false;
            }
            Sample sample = samples.get(index);
            if (!sample.available()
                    || !sample.replaceable()
                    || !sample.stableBank()
                    || sample.bridgeRequired()
                    || !OwnedRoadConstructionRules.acceptsPhysicalBridgeBankEarthwork(
                    sample.depth())) {
                return false;
            }
        }
        return true;
    }

    enum Decision { SURFACE, BRIDGE, REJECTED }

    record Sample(
            double distance,
            double targetY,
            double surfaceY,
            boolean available,
            boolean replaceable,
            boolean stableBank,
            boolean bridgeRequired
    ) {
        Sample {
            if (!Double.isFinite(distance) || !Double.isFinite(targetY) || !Double.isFinite(surfaceY)) {
                throw new IllegalArgumentException("Physical bridge sample values must be finite");
            }
        }

        Sample(
                double distance,
                double targetY,
                double surfaceY,
                boolean available,
                boolean replaceable
        ) {
            // Shorthand for a sample that is a stable bank and needs no bridge.
            this(distance, targetY, surfaceY, available, replaceable, true, false);
        }

        /**
         * Positive when the target is above the surface, i.e. the gap a bridge spans.
         */
        double depth() {
            return targetY - surfaceY;
        }

        /**
         * All flags are false and both heights are zero; only the distance carries meaning.
         */
        static Sample unavailable(double distance) {
            return new Sample(distance, 0.0D, 0.0D, false, false, false, false);
        }
    }

    /**
     * Start, end, span and depth are filled only for BRIDGE; SURFACE and REJECTED carry zeros.
     */
    record Evaluation(
            Decision decision,
            OwnedRoadTrace.ReasonCode reason,
            double startDistance,
            double endDistance,
            double span,
            double maximumDepth
    ) {
        Evaluation {
            if (decision == null || reason == null || !Double.isFinite(startDistance)
                    || !Double.isFinite(endDistance) || !Double.isFinite(span)
                    || !Double.isFinite(maximumDepth)) {
                throw new IllegalArgumentException("Physical bridge evaluation must be finite and typed");
            }
        }

        static Evaluation surface() {
            return new Evaluation(Decision.SURFACE, OwnedRoadTrace.ReasonCode.PLACED, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        static Evaluation bridge(
                double startDistance,
                double endDistance,
                double span,
                double maximumDepth
        ) {
            return new Evaluation(Decision.BRIDGE, OwnedRoadTrace.ReasonCode.PHYSICAL_BRIDGE_PROMOTED,
                    startDistance, endDistance, span, maximumDepth);
        }

        static Evaluation rejected(OwnedRoadTrace.ReasonCode reason) {
            return new Evaluation(Decision.REJECTED, reason, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * index is -1 unless a bank was found, and found sets supportWitness, so a missing opposite
     * bank yields UNSTABLE_BANK.
     */
    private record BankSearch(int index, boolean unavailable, boolean supportWitness) {
        static BankSearch found(int index) {
            return new BankSearch(index, false, true);
        }

        static BankSearch unavailableSearch(boolean supportWitness) {
            return new BankSearch(-1, true, supportWitness);
        }

        static BankSearch missing(boolean supportWitness) {
            return new BankSearch(-1, false, supportWitness);
        }
    }
}
