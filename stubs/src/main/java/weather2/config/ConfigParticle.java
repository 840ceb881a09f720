// Stand-in for Weather2's ConfigParticle: only the members this project calls.
package weather2.config;

public final class ConfigParticle {
    public static boolean Particle_vanilla_precipitation = false;

    private ConfigParticle() {}
}
