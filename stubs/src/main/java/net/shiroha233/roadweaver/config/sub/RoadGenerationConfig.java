// Stand-in for RoadWeaver's road generation settings: the height step allowed over two segments.
package net.shiroha233.roadweaver.config.sub;

public record RoadGenerationConfig(int maxSlopeStepPerTwoSegments) {
}
