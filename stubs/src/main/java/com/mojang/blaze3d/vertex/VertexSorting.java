// Stand-in for Minecraft's VertexSorting: how translucent quads are ordered.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() { };
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() { };
}
