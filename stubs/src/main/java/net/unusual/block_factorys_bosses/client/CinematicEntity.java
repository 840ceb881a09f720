// Stand-in for Block Factory's Bosses' CinematicEntity: anything a cinematic camera can follow.
package net.unusual.block_factorys_bosses.client;

public interface CinematicEntity {
}
