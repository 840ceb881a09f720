package com.elneren.megacore.npc;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** Player-like appearance of an NPC role. */
public record NpcAppearance(ResourceLocation texture, boolean slimArms) {
    /**
     * Creates the appearance for a role.
     * The texture is {@code textures/entity/npc/<role-path>.png} in the role's own namespace.
     */
    public static NpcAppearance of(NpcRole role) {
        Objects.requireNonNull(role, "NPC role");
        // The texture comes from the role id, for example megacore:smith maps to
        // megacore:textures/entity/npc/smith.png.
        return new NpcAppearance(textureFor(role.id()), role.slimArms());
    }

    /** Returns the texture location derived from a role identity. */
    public static ResourceLocation textureFor(ResourceLocation roleId) {
        Objects.requireNonNull(roleId, "NPC role identity");
        return ResourceLocation.fromNamespaceAndPath(
                roleId.getNamespace(), "textures/entity/npc/" + roleId.getPath() + ".png");
    }
}
