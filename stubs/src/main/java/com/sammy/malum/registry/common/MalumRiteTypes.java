// Stand-in for Malum's rite registry: the rites this project's course names, with the spirits its totem guide lays out.
package com.sammy.malum.registry.common;

import java.util.Collections;
import java.util.List;

import com.sammy.malum.core.systems.rite.SpiritRiteType;

import net.minecraft.resources.ResourceLocation;

public final class MalumRiteTypes {
    public static final List<SpiritRiteType> RITES = List.of(
            rite("rite_of_healing", List.of("sacred", "sacred", "arcane"), false),
            rite("undirected_rite", Collections.nCopies(5, "arcane"), false),
            rite("unchained_rite", Collections.nCopies(5, "arcane"), true));

    private MalumRiteTypes() {
    }

    /** The rite spelled by these spirits on a runewood (or, corrupted, a soulwood) base, or null. */
    public static SpiritRiteType find(List<String> spirits, boolean corrupted) {
        return RITES.stream().filter(r -> r.spirits.equals(spirits) && r.corrupted == corrupted).findFirst().orElse(null);
    }

    private static SpiritRiteType rite(String path, List<String> spirits, boolean corrupted) {
        return new SpiritRiteType(ResourceLocation.fromNamespaceAndPath("malum", path), spirits, corrupted);
    }
}
