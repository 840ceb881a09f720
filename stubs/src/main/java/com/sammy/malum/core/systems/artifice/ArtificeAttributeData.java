// Stand-in for Malum's ArtificeAttributeData: a device's tuning, one multiplier per attribute.
package com.sammy.malum.core.systems.artifice;

import java.util.EnumMap;
import java.util.Map;

public class ArtificeAttributeData {
    private final Map<ArtificeAttributeType, Float> tuning = new EnumMap<>(ArtificeAttributeType.class);

    public float getTuningMultiplier(ArtificeAttributeType type) {
        return tuning.getOrDefault(type, 1.0F);
    }

    public void setTuningMultiplier(ArtificeAttributeType type, float multiplier) {
        tuning.put(type, multiplier);
    }
}
