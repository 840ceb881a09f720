// Stand-in for Minecraft's ParticleTypes: the vanilla particles this project names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * None of these is registered in BuiltInRegistries.PARTICLE_TYPE here, unlike vanilla, which
     * registers each under its name when the class loads.
     */
    public static final SimpleParticleType ASH = new SimpleParticleType(false, "ash");
    public static final SimpleParticleType CLOUD = new SimpleParticleType(false, "cloud");
    public static final SimpleParticleType CRIMSON_SPORE = new SimpleParticleType(false, "crimson_spore");
    public static final SimpleParticleType CRIT = new SimpleParticleType(false, "crit");
    public static final SimpleParticleType DAMAGE_INDICATOR = new SimpleParticleType(false, "damage_indicator");
    public static final SimpleParticleType DRAGON_BREATH = new SimpleParticleType(false, "dragon_breath");
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(false, "electric_spark");
    public static final SimpleParticleType ENCHANT = new SimpleParticleType(false, "enchant");
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType(false, "enchanted_hit");
    public static final SimpleParticleType END_ROD = new SimpleParticleType(false, "end_rod");
    public static final SimpleParticleType FLAME = new SimpleParticleType(false, "flame");
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(false, "happy_villager");
    public static final SimpleParticleType POOF = new SimpleParticleType(false, "poof");
    public static final SimpleParticleType PORTAL = new SimpleParticleType(false, "portal");
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType(false, "small_flame");
    public static final SimpleParticleType SMOKE = new SimpleParticleType(false, "smoke");
    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType(false, "snowflake");
    public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType(false, "sonic_boom");
    public static final SimpleParticleType SOUL = new SimpleParticleType(false, "soul");
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType(false, "soul_fire_flame");
    public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType(false, "sweep_attack");

    private ParticleTypes() {
    }
}
