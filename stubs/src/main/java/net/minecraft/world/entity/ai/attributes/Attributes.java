// Stand-in for Minecraft's Attributes: the vanilla attributes this project names.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = make("generic.max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> FOLLOW_RANGE = make("generic.follow_range", 32.0, 0.0, 2048.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = make("generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = make("generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = make("generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = make("generic.attack_knockback", 0.0, 0.0, 5.0);
    public static final Holder<Attribute> ATTACK_SPEED = make("generic.attack_speed", 4.0, 0.0, 1024.0);
    public static final Holder<Attribute> ARMOR = make("generic.armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = make("generic.armor_toughness", 0.0, 0.0, 20.0);
    public static final Holder<Attribute> JUMP_STRENGTH = make("generic.jump_strength", 0.42, 0.0, 32.0);
    public static final Holder<Attribute> SCALE = make("generic.scale", 1.0, 0.0625, 16.0);
    public static final Holder<Attribute> STEP_HEIGHT = make("generic.step_height", 0.6, 0.0, 10.0);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = make("player.entity_interaction_range", 3.0, 0.0, 64.0);

    private Attributes() {
    }

    /**
     * Holders here are direct and none is marked syncable, while Minecraft registers each
     * attribute and marks several, such as max health, synced.
     */
    private static Holder<Attribute> make(String name, double defaultValue, double min, double max) {
        return Holder.direct(new RangedAttribute("attribute.name." + name, defaultValue, min, max));
    }
}
