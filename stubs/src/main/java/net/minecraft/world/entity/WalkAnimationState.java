// Stand-in for Minecraft's WalkAnimationState: limb swing position and speed.
package net.minecraft.world.entity;

/**
 * update eases speed toward movement times four, capped at one, then advances position by it.
 */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(float movement, float factor) {
        speedOld = speed;
        speed += (Math.min(movement * 4.0F, 1.0F) - speed) * factor;
        position += speed;
    }

    public void setSpeed(float speed) { this.speed = speed; }

    public float speed() { return speed; }

    public float speed(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }

    public float position() { return position; }

    public float position(float partialTick) { return position - speed * (1.0F - partialTick); }

    public boolean isMoving() { return speed > 1.0E-5F; }
}
