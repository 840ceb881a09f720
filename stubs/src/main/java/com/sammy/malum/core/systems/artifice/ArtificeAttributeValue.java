// Stand-in for Malum's ArtificeAttributeValue: one tunable device property and its base value.
package com.sammy.malum.core.systems.artifice;

public class ArtificeAttributeValue {
    public final ArtificeAttributeType type;
    private float value;
    private float tuningMultiplierCache = 1.0F;

    public ArtificeAttributeValue(ArtificeAttributeType type, float value) {
        this.type = type;
        this.value = value;
    }

    /** The base value times the device's tuning for this attribute. */
    public float getValue(ArtificeAttributeData data) {
        tuningMultiplierCache = data.getTuningMultiplier(type);
        return value * tuningMultiplierCache;
    }
}
