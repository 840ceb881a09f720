// Stand-in for the ranged weapon library's attributes: ranged damage, haste (percent) and pull time (seconds).
package net.fabric_extras.ranged_weapon.api;

import net.minecraft.core.Holder;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public enum EntityAttributes_RangedWeapon {
    DAMAGE("damage", 6.0D, 0.0D, 2048.0D),
    HASTE("haste", 100.0D, 1.0D, 10000.0D),
    PULL_TIME("pull_time", 1.0D, 0.0D, 60.0D);

    public final ResourceLocation id;
    public final Holder<Attribute> entry;

    static {
        // The library gives players its attributes, as it does on entity attribute setup.
        for (EntityAttributes_RangedWeapon attribute : values()) {
            net.minecraft.world.entity.ai.attributes.DefaultAttributes.addAttribute(
                    net.minecraft.world.entity.player.Player.TYPE, attribute.entry, attribute.entry.value().getDefaultValue());
        }
    }

    EntityAttributes_RangedWeapon(String path, double defaultValue, double min, double max) {
        this.id = ResourceLocation.fromNamespaceAndPath("ranged_weapon", path);
        Attribute attribute = new RangedAttribute("attribute.name.ranged_weapon." + path, defaultValue, min, max).setSyncable(true);
        this.entry = ((WritableRegistry<Attribute>) BuiltInRegistries.ATTRIBUTE)
                .register(ResourceKey.create(Registries.ATTRIBUTE, id), attribute);
    }

    /** Haste is a percentage: 100 is the neutral 1x. */
    public double asMultiplier(double value) {
        return value / 100.0D;
    }
}
