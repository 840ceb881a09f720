/*
 * Accessor pair that stores and reads a LivingEntity body on its implementer.
 */
package com.elneren.megacore.boss;

import net.minecraft.world.entity.LivingEntity;

public interface EncounterBossBar {
	void megacore$encounterBody(LivingEntity body);

	LivingEntity megacore$encounterBody();
}
