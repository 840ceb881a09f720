package com.elneren.megacompanions.api;

/** Base-worker labour categories. Field companions use NONE. */
public enum CompanionWorkKind {
    /**
     * NONE must pair with field deployment, as CompanionDefinition enforces.
     */
    NONE,
    GARDEN,
    FORGE,
    GATHER
}
