// Stand-in for RoadWeaver's terrain sample cache: only its type is named by this project.
package net.shiroha233.roadweaver.pathfinding.cache;

public class TerrainSamplingCache {
}
