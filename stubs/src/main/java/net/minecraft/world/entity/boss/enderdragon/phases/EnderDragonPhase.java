// Stand-in for Minecraft's EnderDragonPhase: a named phase type that makes its phase instance for a dragon.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhase<T extends DragonPhaseInstance> {
    private static final List<EnderDragonPhase<?>> PHASES = new ArrayList<>();
    /**
     * Ids follow declaration order, so Hover is 0 and Dying 1 here, while Minecraft numbers them
     * 10 and 9.
     */
    public static final EnderDragonPhase<DragonHoverPhase> HOVERING = create(DragonHoverPhase.class, "Hover");
    public static final EnderDragonPhase<DragonDeathPhase> DYING = create(DragonDeathPhase.class, "Dying");

    private final Class<? extends DragonPhaseInstance> instanceClass;
    private final int id;
    private final String name;

    private EnderDragonPhase(int id, Class<? extends DragonPhaseInstance> instanceClass, String name) {
        this.id = id;
        this.instanceClass = instanceClass;
        this.name = name;
    }

    /** Phase instances are made through their one-argument (EnderDragon) constructor. */
    public DragonPhaseInstance createInstance(EnderDragon dragon) {
        try {
            return instanceClass.getConstructor(EnderDragon.class).newInstance(dragon);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make dragon phase " + name, e);
        }
    }

    @Override
    public String toString() {
        return name + " (#" + id + ")";
    }

    private static synchronized <T extends DragonPhaseInstance> EnderDragonPhase<T> create(Class<T> type, String name) {
        EnderDragonPhase<T> phase = new EnderDragonPhase<>(PHASES.size(), type, name);
        PHASES.add(phase);
        return phase;
    }
}
