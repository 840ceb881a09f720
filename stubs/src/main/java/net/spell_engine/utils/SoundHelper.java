// Stand-in for Spell Engine's SoundHelper: plays a spell's sound at an entity.
package net.spell_engine.utils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.spell_engine.api.spell.Spell;

public final class SoundHelper {
    private SoundHelper() {
    }

    /** An id with no registered sound plays nothing. */
    public static void playSound(Level level, Entity entity, Spell.Sound sound) {
        if (sound == null || sound.id == null) return;
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(sound.id));
        if (event != null) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), event, SoundSource.PLAYERS,
                    sound.volume, sound.pitch);
        }
    }
}
