// Stand-in for JourneyMap's FeatureManager: which map features the server allows (all, unless denied).
package journeymap.client.feature;

import java.util.EnumSet;
import java.util.Set;

public class FeatureManager {
    private static final FeatureManager INSTANCE = new FeatureManager();
    private final Set<Feature> denied = EnumSet.noneOf(Feature.class);

    public static FeatureManager getInstance() {
        return INSTANCE;
    }

    public boolean isAllowed(Feature feature) {
        return !denied.contains(feature);
    }

    public void setAllowed(Feature feature, boolean allowed) {
        if (allowed) denied.remove(feature);
        else denied.add(feature);
    }
}
