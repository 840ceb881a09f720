// Stand-in for Block Factory's Bosses' KrakenCinematicEntity: the kraken shown in its scenes.
package net.unusual.block_factorys_bosses.entity.boss.kraken;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.unusual.block_factorys_bosses.client.CinematicEntity;
import software.bernie.geckolib.animatable.GeoEntity;

public class KrakenCinematicEntity extends Entity implements GeoEntity, CinematicEntity {
    public KrakenCinematicEntity(EntityType<? extends KrakenCinematicEntity> type, Level level) {
        super(type, level);
    }

    /** -1 plays the intro, 0 the phase transition; other indexes play the later scenes. */
    public void playAnimation(int index) {
        triggerAnim("main_controller", index == -1 ? "intro" : index == 0 ? "phase_transition" : "scene_" + index);
    }
}
