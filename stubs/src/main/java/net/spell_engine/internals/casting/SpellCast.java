// Stand-in for Spell Engine's SpellCast: the running cast process and its small value types.
package net.spell_engine.internals.casting;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.spell_engine.api.spell.Spell;

public final class SpellCast {
    private SpellCast() {
    }

    public enum Animation { CASTING, RELEASE }

    /** The result of asking to start a cast; none() starts nothing. */
    public record Attempt(boolean success) {
        public static Attempt none() {
            return new Attempt(false);
        }
    }

    public record TargetSnapshot(List<Entity> targets) {
    }

    /** ratio is 0..1 of the cast length. */
    public record Progress(float ratio, Process process) {
    }

    /**
     * A cast in progress: the caster, the spell, the item cast from, the animation speed, the
     * length in ticks and the game time it started.
     */
    public record Process(Entity caster, Holder<Spell> spell, Item item, float speed, int length, long startedAt) {
        public ResourceLocation id() {
            return spell.unwrapKey().map(key -> key.location())
                    .orElseThrow(() -> new IllegalStateException("Cast of an unregistered spell"));
        }

        /** Elapsed ticks, not capped at the length. */
        public int spellCastTicksSoFar(long time) {
            return (int) Math.max(0L, time - startedAt);
        }

        public Progress progress(long time) {
            float ratio = length <= 0 ? 1.0F : Math.min(1.0F, spellCastTicksSoFar(time) / (float) length);
            return new Progress(ratio, this);
        }

        /** Ticks of one channel step: the authored cast duration at this speed, at least 1. */
        public int channelInterval(LivingEntity caster) {
            Spell value = spell.value();
            float seconds = value.active == null || value.active.cast == null ? 0.0F : value.active.cast.duration;
            return Math.max(1, Math.round(seconds * 20.0F / Math.max(0.01F, speed)));
        }
    }
}
