// Stand-in for Spell Engine's SpellRegistry: the spells known to a level, by id.
package net.spell_engine.api.spell.registry;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.spell_engine.api.spell.Spell;

public final class SpellRegistry {
    public static final ResourceKey<Registry<Spell>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("spell_engine", "spell"));
    private static final MappedRegistry<Spell> SPELLS = new MappedRegistry<>(KEY);

    private SpellRegistry() {
    }

    /** One table shared by every level; spells are data and no spell data ships here, so it starts empty. */
    public static Registry<Spell> from(Level level) {
        return SPELLS;
    }
}
