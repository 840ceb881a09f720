/*
 * Contract for an encounter's final-death, fight-started and approach-start hooks.
 */
package com.elneren.megabossesrise;

public interface SirokEncounter {
    boolean isNativeFinalDeath();
    boolean hasBegunFight();
    void beginApproach();
}
