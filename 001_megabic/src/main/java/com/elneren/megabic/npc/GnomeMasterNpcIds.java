/*
 * Holds the gnome master role's id in its own class, apart from the package-private role class.
 */
package com.elneren.megabic.npc;

import net.minecraft.resources.ResourceLocation;

public final class GnomeMasterNpcIds {
    public static final ResourceLocation ROLE_ID = ResourceLocation.fromNamespaceAndPath("megabic", "gnome_master");
    private GnomeMasterNpcIds() {
    }
}
