// Stand-in for CoroUtil's ParticleBehaviorFog: keeps its centre and the particles it drives.
package extendedrenderer.particle.behavior;

import java.util.ArrayList;
import java.util.List;
import extendedrenderer.particle.entity.EntityRotFX;
import net.minecraft.world.phys.Vec3;

public class ParticleBehaviorFog {
    public final Vec3 center;
    public final List<EntityRotFX> particles = new ArrayList<>();

    public ParticleBehaviorFog(Vec3 center) {
        this.center = center;
    }
}
