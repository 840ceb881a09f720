// Stand-in for Minecraft's DefaultAttributes: the attribute suppliers of entity types (filled by EntityAttributeCreationEvent).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {
    }

    /** The game's own types get theirs on first use (Player.createAttributes …), as the game has them built in. */
    @Nullable
    public static AttributeSupplier getSupplier(EntityType<?> type) {
        if (!SUPPLIERS.containsKey(type)) {
            AttributeSupplier.Builder builtIn = builtIn(type);
            if (builtIn != null) SUPPLIERS.put(type, builtIn.build());
        }
        return SUPPLIERS.get(type);
    }

    @Nullable
    private static AttributeSupplier.Builder builtIn(EntityType<?> type) {
        // Only these game types have built-in suppliers; others give null until put or
        // addAttribute fills them, unlike Minecraft.
        if (type == net.minecraft.world.entity.player.Player.TYPE) return net.minecraft.world.entity.player.Player.createAttributes();
        if (type == EntityType.ZOMBIE || type == EntityType.HUSK || type == EntityType.DROWNED || type == EntityType.ZOMBIE_VILLAGER) {
            return net.minecraft.world.entity.monster.Zombie.createAttributes();
        }
        if (type == EntityType.SKELETON || type == EntityType.STRAY || type == EntityType.WITHER_SKELETON) {
            return net.minecraft.world.entity.monster.AbstractSkeleton.createAttributes();
        }
        // These three get plain monster defaults here, while Minecraft gives each its own
        // attributes.
        if (type == EntityType.PILLAGER || type == EntityType.VINDICATOR || type == EntityType.ILLUSIONER) {
            return net.minecraft.world.entity.monster.Monster.createMonsterAttributes();
        }
        return null;
    }

    /** Every entity type that has attributes, players included. */
    public static java.util.List<EntityType<?>> types() {
        getSupplier(net.minecraft.world.entity.player.Player.TYPE);
        return java.util.List.copyOf(SUPPLIERS.keySet());
    }

    /** Adds (or resets) one attribute of the type's supplier, as EntityAttributeModificationEvent does. */
    public static void addAttribute(EntityType<?> type, net.minecraft.core.Holder<Attribute> attribute, double value) {
        AttributeSupplier current = getSupplier(type);
        AttributeSupplier.Builder builder = AttributeSupplier.builder();
        if (current != null) current.values().forEach(builder::add);
        SUPPLIERS.put(type, builder.add(attribute, value).build());
    }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
