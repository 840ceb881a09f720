// Stand-in for Minecraft's AttributeModifier: only the members this project calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation {
        ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL;

        /** The operation's number, as used in translation keys. */
        public int id() {
            return ordinal();
        }
    }
}
