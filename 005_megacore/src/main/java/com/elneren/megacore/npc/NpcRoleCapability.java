package com.elneren.megacore.npc;

/** Behavior supported by an NPC role. */
public enum NpcRoleCapability {
    /**
     * Returned from NpcRole.capabilities() by roles that trade.
     */
    MERCHANT
}
