// Stand-in for Spell Engine's Spell: the data-driven spell, only the fields this project reads.
package net.spell_engine.api.spell;

public class Spell {
    public float range;
    public Active active;
    public Release release;

    public static class Active {
        public Cast cast;
    }

    public static class Cast {
        /** Seconds. */
        public float duration;
        public String animation;
        /** Degrees the caster turns per channel tick of the cast animation. */
        public float animation_spin;
    }

    public static class Release {
        public Sound sound;
        public Visuals visuals;
    }

    public static class Visuals {
        public ParticleBatch[] particles;
    }

    public static class Sound {
        public String id;
        public float volume = 1.0F;
        public float pitch = 1.0F;
    }

    public static class ParticleBatch {
        public String particle_id;
        public float count = 1.0F;
    }
}
