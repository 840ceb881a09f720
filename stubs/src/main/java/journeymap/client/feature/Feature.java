// Stand-in for JourneyMap's Feature: map features a server may allow or deny.
package journeymap.client.feature;

public enum Feature {
    MapCaves, MapSurface, MapTopo, MapBiome, Radar
}
