// Stand-in for Minecraft's Camera: the viewpoint's position, rotation and followed entity.
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private Entity entity;
    private boolean detached;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera at the entity's eyes, turned as the entity is (a detached view is not pulled back). */
    public void setup(net.minecraft.world.level.BlockGetter level, Entity entity, boolean detached, boolean reverse, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        this.position = entity.getEyePosition();
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    /** Moves along the camera's own axes: forward, up and left, in blocks. */
    protected void move(float forward, float up, float left) {
        Vector3f offset = new Vector3f(left, up, -forward).rotate(rotation);
        setPosition(position.add(offset.x(), offset.y(), offset.z()));
    }

    public Vec3 getPosition() {
        return position;
    }

    /** What the followed entity's eyes are in. */
    public net.minecraft.world.level.material.FogType getFluidInCamera() {
        if (entity == null) return net.minecraft.world.level.material.FogType.NONE;
        if (entity.isInLava()) return net.minecraft.world.level.material.FogType.LAVA;
        return entity.isUnderWater() ? net.minecraft.world.level.material.FogType.WATER : net.minecraft.world.level.material.FogType.NONE;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isDetached() {
        return detached;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return new Vector3f(0.0F, 0.0F, -1.0F).rotate(rotation);
    }

    public Vector3f getUpVector() {
        return new Vector3f(0.0F, 1.0F, 0.0F).rotate(rotation);
    }

    public Vector3f getLeftVector() {
        return new Vector3f(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }
}
