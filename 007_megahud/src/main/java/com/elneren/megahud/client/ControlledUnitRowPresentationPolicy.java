/*
 * Row rules: dragon companions hide distance, status shows when it is exceptional or time remains,
 * and a row is 29 pixels high with progress or status, otherwise 19.
 */
package com.elneren.megahud.client;

final class ControlledUnitRowPresentationPolicy {
    private ControlledUnitRowPresentationPolicy() {
    }

    static boolean showDistance(boolean dragonCompanion) {
        return !dragonCompanion;
    }

    static boolean showStatus(boolean exceptionalStatus, int remainingSeconds) {
        return exceptionalStatus || remainingSeconds > 0;
    }

    static int rowHeight(boolean progress, boolean status) {
        return progress || status ? 29 : 19;
    }
}
