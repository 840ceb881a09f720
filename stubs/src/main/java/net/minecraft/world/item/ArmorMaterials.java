// Stand-in for Minecraft's ArmorMaterials: the vanilla armor materials this project names.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

public final class ArmorMaterials {
    /**
     * Minecraft's leather has a second, non-dyeable layer with the "_overlay" suffix, which this
     * stub leaves out.
     */
    public static final Holder<ArmorMaterial> LEATHER = Holder.direct(new ArmorMaterial(
            Map.of(ArmorItem.Type.BOOTS, 1, ArmorItem.Type.LEGGINGS, 2, ArmorItem.Type.CHESTPLATE, 3,
                    ArmorItem.Type.HELMET, 1, ArmorItem.Type.BODY, 3),
            15, SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.of(Items.LEATHER),
            List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace("leather"), "", true)), 0.0F, 0.0F));
    public static final Holder<ArmorMaterial> IRON = Holder.direct(new ArmorMaterial(
            Map.of(ArmorItem.Type.BOOTS, 2, ArmorItem.Type.LEGGINGS, 5, ArmorItem.Type.CHESTPLATE, 6,
                    ArmorItem.Type.HELMET, 2, ArmorItem.Type.BODY, 5),
            9, SoundEvents.ARMOR_EQUIP_IRON, () -> Ingredient.of(Items.IRON_INGOT),
            List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace("iron"), "", false)), 0.0F, 0.0F));

    /**
     * Minecraft gives diamond its own diamond equip sound, not the iron one used here.
     */
    public static final Holder<ArmorMaterial> DIAMOND = Holder.direct(new ArmorMaterial(
            Map.of(ArmorItem.Type.BOOTS, 3, ArmorItem.Type.LEGGINGS, 6, ArmorItem.Type.CHESTPLATE, 8,
                    ArmorItem.Type.HELMET, 3, ArmorItem.Type.BODY, 11),
            10, SoundEvents.ARMOR_EQUIP_IRON, () -> Ingredient.of(Items.DIAMOND),
            List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace("diamond"), "", false)), 2.0F, 0.0F));

    private ArmorMaterials() {
    }
}
