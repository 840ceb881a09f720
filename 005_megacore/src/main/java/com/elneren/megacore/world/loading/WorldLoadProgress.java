/*
 * Keeps one loading session for the server object that last called begin, and compares owners by
 * identity. A Session holds the current Work, and each stage call replaces it, so the counts
 * restart for every phase. Work keeps completed and failed ids in disjoint sets. Snapshots copy
 * the set sizes with the phase, the keys and the session start time.
 */
package com.elneren.megacore.world.loading;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks world-loading progress for the server that currently owns the session.
 */
public final class WorldLoadProgress {
    public enum Phase { STARTING, SITES, STRUCTURES, ROADS, SPAWN, JOINING }

    public record Snapshot(
            Phase phase,
            int completed,
            int total,
            int failed,
            String activityKey,
            String locationKey,
            long startedNanos
    ) {
    }

    private static Object owner;
    private static Session session;

    private WorldLoadProgress() {
    }

    /**
     * The same server gets its existing session back. Any other server replaces the owner and the
     * session, which discards the previous server's progress.
     */
    public static synchronized Session begin(Object server) {
        if (owner != server || session == null) {
            owner = server;
            session = new Session();
        }
        return session;
    }

    /**
     * Returns null for any server that is not the current owner, including after clear.
     */
    public static synchronized Session session(Object server) {
        return owner == server ? session : null;
    }

    public static synchronized Snapshot snapshot(Object server) {
        var current = session(server);
        return current == null ? null : current.snapshot();
    }

    public static synchronized void clear(Object server) {
        if (owner == server) {
            owner = null;
            session = null;
        }
    }

    public static final class Session {
        private final long startedNanos = System.nanoTime();
        /**
         * The first Work is a STARTING stage with total -1 and an empty activity key, and it stays
         * until the first stage call.
         */
        private Work work = new Work(Phase.STARTING, -1, "", startedNanos);

        public synchronized Work stage(Phase phase, int total, String activityKey) {
            this.work = new Work(phase, total, activityKey, this.startedNanos);
            return this.work;
        }

        /**
         * Records at most one failure, under the id bootstrap, and only when the current stage has
         * no failures yet. Nothing is added if bootstrap is already completed.
         */
        public synchronized void fail() {
            var snapshot = this.work.snapshot();
            if (snapshot.failed() == 0) {
                this.work.failed("bootstrap");
            }
        }

        public synchronized Snapshot snapshot() {
            return this.work.snapshot();
        }
    }

    public static final class Work {
        private final Phase phase;
        private final int total;
        private final String activityKey;
        private final long startedNanos;
        private final Set<String> completed = new HashSet<>();
        private final Set<String> failures = new HashSet<>();
        private String locationKey = "";

        private Work(Phase phase, int total, String activityKey, long startedNanos) {
            this.phase = phase;
            this.total = total;
            this.activityKey = activityKey;
            this.startedNanos = startedNanos;
        }

        public synchronized void active(String nameKey) {
            this.locationKey = nameKey;
        }

        /**
         * An id that has already failed is never counted as completed, and failed ignores an id
         * that has already completed. The first outcome reported for an id wins, and a repeated id
         * counts once.
         */
        public synchronized void completed(String id) {
            if (!this.failures.contains(id)) {
                this.completed.add(id);
            }
        }

        public synchronized void failed(String id) {
            if (!this.completed.contains(id)) {
                this.failures.add(id);
            }
        }

        public synchronized Snapshot snapshot() {
            return new Snapshot(this.phase, this.completed.size(), this.total, this.failures.size(), this.activityKey,
                    this.locationKey, this.startedNanos);
        }
    }
}
