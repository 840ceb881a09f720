// Stand-in for Spell Engine's SpellCaster: the caster view that Spell Engine gives every player.
package net.spell_engine.internals.casting;

public final class SpellCaster {
    private SpellCaster() {
    }

    public interface Player {
        SpellCastInteractor getInteractor();

        default SpellCast.Process getSpellCastProcess() {
            return getInteractor().process();
        }
    }
}
