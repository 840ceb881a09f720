// Stand-in for Spell Engine's ParticleHelper: spell particle batches, which only clients draw.
package net.spell_engine.fx;

import net.minecraft.world.entity.Entity;
import net.spell_engine.api.spell.Spell;

public final class ParticleHelper {
    private ParticleHelper() {
    }

    /** The batches go to watching clients for drawing; no client draws here, so nothing is sent. */
    public static void sendBatches(Entity source, Spell.ParticleBatch[] batches) {
    }
}
