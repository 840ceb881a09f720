// Stand-in for Weather2's StormObject: only the members this project calls.
package weather2.weathersystem.storm;

import java.util.ArrayList;
import java.util.List;
import extendedrenderer.particle.behavior.ParticleBehaviorFog;
import extendedrenderer.particle.entity.EntityRotFX;
import net.minecraft.world.phys.Vec3;
import weather2.weathersystem.WeatherManagerClient;

public class StormObject {
    public static final int STATE_THUNDER = 2;
    public static int static_YPos_layer0 = 200;

    public final WeatherManagerClient manager;
    public long ID;
    public Vec3 pos = Vec3.ZERO;
    public Vec3 posGround = Vec3.ZERO;
    public Vec3 posBaseFormationPos = Vec3.ZERO;
    public int size;
    public int maxSize;
    public boolean weatherMachineControlled;
    public boolean canBeDeadly = true;
    public int levelCurIntensityStage;
    public int levelStormIntensityMax;
    public ParticleBehaviorFog particleBehaviorFog;
    public List<EntityRotFX> listParticlesCloud = new ArrayList<>();

    public StormObject(WeatherManagerClient manager) {
        this.manager = manager;
    }

    public void tick() {
        tickClient();
    }

    /**
     * Empty here, unlike Weather2, where the client tick drives the storm's cloud and funnel
     * particles.
     */
    public void tickClient() {}

    public EntityRotFX spawnFogParticle(double x, double y, double z, int layer) {
        EntityRotFX particle = new EntityRotFX(x, y, z);
        if (particleBehaviorFog != null) particleBehaviorFog.particles.add(particle);
        return particle;
    }
}
