// Stand-in for Spell Power's SpellSchool: a school with its damage type, attribute and trait sources.
package net.spell_power.api;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

public class SpellSchool {
    public enum Archetype { ARCANE, FIRE, FROST, HEALING, LIGHTNING, SOUL, MELEE, ARCHERY }
    public enum Trait { POWER, HASTE, CRIT_CHANCE, CRIT_DAMAGE }
    public enum Apply { ADD, MULTIPLY }

    /** What a trait source is asked about. */
    public record QueryArgs(LivingEntity entity) {
    }

    public record Source(Apply apply, ToDoubleFunction<QueryArgs> function) {
    }

    public final Archetype archetype;
    public final ResourceLocation id;
    public final int color;
    public final ResourceKey<DamageType> damageType;
    public final Holder<Attribute> attributeEntry;
    private final Map<Trait, List<Source>> sources = new EnumMap<>(Trait.class);
    boolean spellHaste;

    public SpellSchool(Archetype archetype, ResourceLocation id, int color, ResourceKey<DamageType> damageType,
            Holder<Attribute> attributeEntry) {
        this.archetype = archetype;
        this.id = id;
        this.color = color;
        this.damageType = damageType;
        this.attributeEntry = attributeEntry;
    }

    public void addSource(Trait trait, Apply apply, ToDoubleFunction<QueryArgs> function) {
        sources.computeIfAbsent(trait, t -> new ArrayList<>()).add(new Source(apply, function));
    }

    /** Added sources summed, then scaled by (1 + each multiplying source). */
    public double getValue(Trait trait, LivingEntity entity) {
        QueryArgs args = new QueryArgs(entity);
        double added = 0.0D;
        double multiplier = 1.0D;
        for (Source source : sources.getOrDefault(trait, List.of())) {
            double value = source.function().applyAsDouble(args);
            if (source.apply() == Apply.ADD) added += value;
            else multiplier *= 1.0D + value;
        }
        return added * multiplier;
    }

    public boolean usesSpellHaste() {
        return spellHaste;
    }
}
