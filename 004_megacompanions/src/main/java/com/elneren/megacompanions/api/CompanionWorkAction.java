/*
 * Kinds of finished base work carried by CompanionWorkCompletedEvent.
 */
package com.elneren.megacompanions.api;

public enum CompanionWorkAction {
    FARM_RESOURCE_PRODUCED,
    FORGE_OUTPUT_COLLECTED,
    GATHER_RESOURCE_PRODUCED
}
