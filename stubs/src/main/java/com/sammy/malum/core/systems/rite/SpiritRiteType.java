// Stand-in for Malum's SpiritRiteType: a totem rite, known by its registry name and spelled by the spirits of its poles.
package com.sammy.malum.core.systems.rite;

import java.util.List;

import com.sammy.malum.common.block.curiosities.totem.TotemBaseBlockEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class SpiritRiteType {
    private final ResourceLocation registryName;
    /** The spirits on the poles, bottom to top. */
    public final List<String> spirits;
    /** Performed on a soulwood base. */
    public final boolean corrupted;

    public SpiritRiteType(ResourceLocation registryName, List<String> spirits, boolean corrupted) {
        this.registryName = registryName;
        this.spirits = List.copyOf(spirits);
        this.corrupted = corrupted;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    /** The rite takes effect at the totem; the host's effects on the world are not stood in. */
    public void triggerRiteEffect(ServerLevel level, TotemBaseBlockEntity totem) {
    }
}
