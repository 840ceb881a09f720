package com.elneren.megacore.location;

/** Durable lifecycle of one concrete authored installation. */
public enum LocationLifecycle {
    /**
     * PREPARING goes to COMMITTED or FAILED; FAILED repairs to PREPARING; COMMITTED begins
     * PREPARING or retires.
     */
    PREPARING,
    COMMITTED,
    FAILED,
    RETIRED
}
