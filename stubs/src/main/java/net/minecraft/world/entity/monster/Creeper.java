// Stand-in for Minecraft's Creeper: a monster that swells up and explodes.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    /** 1 while swelling toward the blast, -1 while shrinking back. */
    public int getSwellDir() {
        return swellDir;
    }

    public void setSwellDir(int swellDir) {
        this.swellDir = swellDir;
    }

    /** Lit by flint and steel: it explodes whatever its target does. */
    public boolean isIgnited() {
        return ignited;
    }

    public void ignite() {
        ignited = true;
    }
}
