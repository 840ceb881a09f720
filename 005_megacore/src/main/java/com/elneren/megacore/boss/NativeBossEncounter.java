/*
 * Marker interface with no members; implementers are recognized by type alone.
 */
package com.elneren.megacore.boss;

public interface NativeBossEncounter { }
