// Stand-in for JourneyMap's display Context: the map surfaces and map types an overlay can show on.
package journeymap.api.v2.client.display;

public interface Context {
    enum UI {
        Fullscreen, Minimap, Webmap
    }

    enum MapType {
        Day, Night, Underground, Topo, Biome
    }
}
