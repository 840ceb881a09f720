/*
 * Makes the boss mod's nested tentacle respawn timer implement KrakenRespawnTimer, so the Kraken
 * mixin's casts of its timers succeed.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.KrakenRespawnTimer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenEntity$TentacleRespawnTimer")
abstract class KrakenRespawnTimerMixin implements KrakenRespawnTimer {
}
