// Stand-in helper of the ranged weapon library: turns a RangedConfig into held-item attribute modifiers.
package net.fabric_extras.ranged_weapon.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;

final class RangedWeaponStats {
    static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("ranged_weapon", "base");

    private RangedWeaponStats() {
    }

    /** Damage replaces the default ranged damage; minPull adds seconds to the pull time. */
    static Item.Properties apply(Item.Properties properties, RangedConfig config) {
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder()
                .add(EntityAttributes_RangedWeapon.DAMAGE.entry, new AttributeModifier(ID,
                        config.damage() - EntityAttributes_RangedWeapon.DAMAGE.entry.value().getDefaultValue(),
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.HAND);
        if (config.minPull() != 0.0F) {
            builder.add(EntityAttributes_RangedWeapon.PULL_TIME.entry, new AttributeModifier(ID, config.minPull(),
                    AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.HAND);
        }
        return properties.attributes(builder.build());
    }
}
