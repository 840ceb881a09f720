// Stand-in for Minecraft's LootItemCondition: a test a loot roll must pass; only random_chance is modelled.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    /** {"condition": "minecraft:random_chance", "chance": 0.25}. */
    record RandomChance(String condition, float chance) implements LootItemCondition {
        @Override
        public boolean test(LootContext context) {
            return context.getRandom().nextFloat() < chance;
        }
    }

    /**
     * Decodes only random_chance and fails on any other condition, while Minecraft's codec
     * dispatches to every condition type.
     */
    Codec<LootItemCondition> DIRECT_CODEC = RecordCodecBuilder.<RandomChance>create(instance -> instance.group(
            Codec.STRING.fieldOf("condition").forGetter(RandomChance::condition),
            Codec.FLOAT.fieldOf("chance").forGetter(RandomChance::chance)).apply(instance, RandomChance::new))
            .comapFlatMap(chance -> chance.condition().equals("minecraft:random_chance")
                            ? DataResult.success((LootItemCondition) chance)
                            : DataResult.error(() -> "Unsupported loot condition " + chance.condition()),
                    condition -> (RandomChance) condition);
}
