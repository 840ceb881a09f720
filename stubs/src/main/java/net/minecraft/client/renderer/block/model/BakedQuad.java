// Stand-in for Minecraft's BakedQuad: one textured quad of a baked model, with its corner positions and face.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public class BakedQuad {
    private final float[] positions;
    private final Direction direction;
    private final int tintIndex;

    /** positions holds x, y, z for each of the four corners. */
    public BakedQuad(float[] positions, Direction direction, int tintIndex) {
        if (positions.length != 12) throw new IllegalArgumentException("A quad has four corners");
        this.positions = positions.clone();
        this.direction = direction;
        this.tintIndex = tintIndex;
    }

    public float[] positions() {
        return positions.clone();
    }

    public Direction getDirection() {
        return direction;
    }

    public int getTintIndex() {
        return tintIndex;
    }
}
