// Stand-in for Malum's geas registry: the geas this project's course names, shown by (and bound with) its pact item.
package com.sammy.malum.registry.common;

import java.util.List;

import com.sammy.malum.core.systems.geas.GeasEffectType;
import com.sammy.malum.registry.common.item.MalumItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class MalumGeasEffectTypes {
    public static final GeasEffectType PACT_OF_THE_RAVENOUS = new GeasEffectType(
            ResourceLocation.fromNamespaceAndPath("malum", "pact_of_the_ravenous"), MalumItems.PACT_OF_THE_RAVENOUS);
    public static final List<GeasEffectType> TYPES = List.of(PACT_OF_THE_RAVENOUS);

    private MalumGeasEffectTypes() {
    }

    /** The geas whose pact item this is, or null. */
    public static GeasEffectType boundBy(ItemStack stack) {
        return TYPES.stream().filter(type -> stack.is(type.createDefaultStack().getItem())).findFirst().orElse(null);
    }
}
