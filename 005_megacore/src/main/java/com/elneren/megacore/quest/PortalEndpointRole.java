/*
 * Portal endpoint roles, of which only RETURN and EXIT leave the instance.
 */
package com.elneren.megacore.quest;

public enum PortalEndpointRole {
    ENTRY,
    RETURN,
    EXIT;

    public boolean leavesInstance() {
        return this == RETURN || this == EXIT;
    }
}
