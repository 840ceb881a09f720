// Stand-in for Malum's SpiritRiteType: a totem rite, known by its registry name.
package com.sammy.malum.core.systems.rite;

import net.minecraft.resources.ResourceLocation;

public class SpiritRiteType {
    private final ResourceLocation registryName;

    public SpiritRiteType(ResourceLocation registryName) {
        this.registryName = registryName;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }
}
