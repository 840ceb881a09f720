// Stand-in for JourneyMap's MiniMap: the in-game minimap, its active preset and computed layout.
package journeymap.client.ui.minimap;

import journeymap.client.properties.MiniMapProperties;
import journeymap.client.ui.theme.Theme;

public class MiniMap {
    private MiniMapProperties properties;
    private DisplayVars displayVars;
    private String biome = "";

    public MiniMap(MiniMapProperties properties) {
        this.properties = properties;
    }

    public MiniMapProperties getCurrentMinimapProperties() {
        return properties;
    }

    public void setMiniMapProperties(MiniMapProperties properties) {
        this.properties = properties;
        updateDisplayVars(true);
    }

    public DisplayVars getDisplayVars() {
        return displayVars;
    }

    /** Recomputes the layout from the preset; force recomputes even when one exists. */
    public void updateDisplayVars(boolean force) {
        if (displayVars != null && !force) return;
        int size = properties.getSize();
        Theme.Minimap.MinimapSpec spec = new Theme.Minimap.MinimapSpec();
        displayVars = new DisplayVars(size, size, 0, 0, properties.shape.get(), spec);
    }

    public String getBiome() {
        return biome;
    }

    public void setBiome(String biome) {
        this.biome = biome;
    }
}
