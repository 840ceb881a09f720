// Stand-in for Minecraft's MoveControl: a position the mob wants to move to, approached each tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }

    public boolean hasWanted() { return hasWanted; }

    public double getWantedX() { return wantedX; }

    public double getWantedY() { return wantedY; }

    public double getWantedZ() { return wantedZ; }

    /** Steps straight toward the wanted position at the mob's speed, then stops wanting. */
    public void tick() {
        if (!hasWanted) return;
        Vec3 delta = new Vec3(wantedX, wantedY, wantedZ).subtract(mob.position());
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        double length = delta.length();
        if (length <= Math.max(step, 1.0E-3)) {
            // Sets positions directly through blocks and gravity, while Minecraft's control sets
            // speed and lets movement physics act.
            mob.setPos(wantedX, wantedY, wantedZ);
            hasWanted = false;
        } else {
            Vec3 next = mob.position().add(delta.scale(step / length));
            mob.setPos(next.x, next.y, next.z);
        }
    }
}
