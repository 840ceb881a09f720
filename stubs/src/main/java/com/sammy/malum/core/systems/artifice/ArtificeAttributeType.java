// Stand-in for Malum's ArtificeAttributeType: the tunable properties of its workshop devices.
package com.sammy.malum.core.systems.artifice;

public enum ArtificeAttributeType {
    FOCUSING_SPEED
}
