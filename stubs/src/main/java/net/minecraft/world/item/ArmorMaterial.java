// Stand-in for Minecraft's ArmorMaterial: defense per armor piece and the material's properties.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, Holder<SoundEvent> equipSound,
        Supplier<Ingredient> repairIngredient, List<Layer> layers, float toughness, float knockbackResistance) {
    public int getDefense(ArmorItem.Type type) { return defense.getOrDefault(type, 0); }

    public record Layer(ResourceLocation assetName, String suffix, boolean dyeable) {
        /** The armor texture of this layer: the inner (leggings) model uses layer 2, the outer layer 1. */
        public ResourceLocation texture(boolean inner) {
            return assetName.withPath("textures/models/armor/" + assetName.getPath() + "_layer_" + (inner ? 2 : 1) + suffix + ".png");
        }
    }
}
