// Stand-in for JourneyMap's MapType: a map view kind (day, night, underground…) in a dimension.
package journeymap.client.model.map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Equal here only if the same instance; JourneyMap's MapType compares by value.
 */
public class MapType {
    public final Name name;
    public final Integer vSlice;
    public final ResourceKey<Level> dimension;

    public MapType(Name name, Integer vSlice, ResourceKey<Level> dimension) {
        this.name = name;
        this.vSlice = vSlice;
        this.dimension = dimension;
    }

    public boolean isDayOrNight() {
        return name == Name.day || name == Name.night;
    }

    public boolean isUnderground() {
        return name == Name.underground;
    }

    public enum Name {
        day, night, underground, topo, biome, none
    }
}
