/*
 * Declares the quest stages in progression order, bracketed by NONE and TERMINAL, each tagged with
 * one Issuance kind that issuance() returns; this order also fixes iteration order in the state
 * machine's EnumMap.
 */
package com.elneren.megabic.ogre;

/** Ogre quest stages in order, each tagged with how it is issued. */
enum OgreQuestStage {
    NONE(Issuance.STATE_BOUNDARY),
    FIND_MERCHANT(Issuance.EXPLICIT_NPC_OFFER), FIND_OUTPOST(Issuance.EXPLICIT_NPC_OFFER),
    HEAR_TERMS(Issuance.AUTOMATIC_TECHNICAL_BRIDGE), RETURN_TO_MERCHANT(Issuance.AUTOMATIC_TECHNICAL_BRIDGE),
    ROYAL_TOLL(Issuance.EXPLICIT_NPC_OFFER), ROAD_UNDER_SEAL(Issuance.AUTOMATIC_ACCEPTED_SERIES_CONTINUATION),
    BEHIND_WALL(Issuance.AUTOMATIC_ACCEPTED_SERIES_CONTINUATION), ROYAL_DEFENCE(Issuance.AUTOMATIC_ACCEPTED_SERIES_CONTINUATION),
    PRICE_OF_THRONE(Issuance.AUTOMATIC_ACCEPTED_SERIES_CONTINUATION), AFTER_CROWN(Issuance.AUTOMATIC_ACCEPTED_SERIES_CONTINUATION),
    TERMINAL(Issuance.STATE_BOUNDARY);

    /**
     * Only NONE and TERMINAL carry STATE_BOUNDARY; every other stage names how it is issued.
     */
    enum Issuance { EXPLICIT_NPC_OFFER, AUTOMATIC_TECHNICAL_BRIDGE, AUTOMATIC_ACCEPTED_SERIES_CONTINUATION, STATE_BOUNDARY }
    private final Issuance issuance;
    OgreQuestStage(Issuance issuance) { this.issuance = issuance; }
    Issuance issuance() { return issuance; }
}
