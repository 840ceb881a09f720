// Stand-in for Spell Engine's SpellCastInteractor: holds a caster's current cast process.
package net.spell_engine.internals.casting;

import net.minecraft.resources.ResourceLocation;

public class SpellCastInteractor {
    private SpellCast.Process process;

    public SpellCast.Process process() {
        return process;
    }

    public void setProcess(SpellCast.Process process) {
        this.process = process;
    }

    public void requestClear() {
        process = null;
    }

    /** Starting a cast by request belongs to the host's input path; here a request only ends a different cast. */
    public void requestCast(ResourceLocation spellId, SpellCast.TargetSnapshot targets) {
        if (process != null && !process.id().equals(spellId)) process = null;
    }

    public void requestEnd(ResourceLocation spellId, SpellCast.TargetSnapshot targets) {
        if (process != null && process.id().equals(spellId)) process = null;
    }

    /** Nothing advances on its own: the process runs until it is replaced or cleared. */
    public void tick() {
    }
}
