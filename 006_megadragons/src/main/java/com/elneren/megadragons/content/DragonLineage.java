/*
 * Lists six egg lineages, each pairing a string id with an entity type in the "iceandfire"
 * namespace and a variant name, and derives translation keys and "megadragons" resource locations
 * from that id.
 */
package com.elneren.megadragons.content;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;

/** Fixed six-egg progression order; each lineage maps to one bit by its index. */
public enum DragonLineage implements StringRepresentable {
    FIRST_OMEN(0, "first_omen", "fire_dragon", "red"),
    ASHEN_FANG(1, "ashen_fang", "fire_dragon", "gray"),
    WHITE_SILENCE(2, "white_silence", "ice_dragon", "white"),
    SAPPHIRE_SENTINEL(3, "sapphire_sentinel", "ice_dragon", "sapphire"),
    COPPER_THUNDER(4, "copper_thunder", "lightning_dragon", "copper"),
    BLACK_CROWN(5, "black_crown", "lightning_dragon", "black");
    private final int index;
    private final String id;
    private final ResourceLocation entityType;
    private final String variant;
    DragonLineage(int index, String id, String entityTypePath, String variant) {
        this.index = index; this.id = id; this.entityType = ResourceLocation.fromNamespaceAndPath("iceandfire", entityTypePath);
        this.variant = variant;
    }
    public int index() { return index; }
    /**
     * Gives 1, 2, 4 up to 32 for indices 0 to 5, so a set of all lineages fits in 0b111111, the
     * width the roost menu masks to.
     */
    public int bit() { return 1 << index; }
    public String id() { return id; }
    @Override public String getSerializedName() { return id; }
    public ResourceLocation entityType() { return entityType; }
    public String variant() { return variant; }
    public String dragonNameKey() { return "entity.megadragons." + id; }
    public String companionNameKey() { return "entity.megadragons.companion." + id; }
    /**
     * For ASHEN_FANG this yields megadragons:recover_ashen_fang_egg.
     */
    public ResourceLocation recoveryQuest() { return ResourceLocation.fromNamespaceAndPath("megadragons", "recover_" + id + "_egg"); }
    public ResourceLocation eggClaimedTrigger() { return ResourceLocation.fromNamespaceAndPath("megadragons", id + "_egg_claimed"); }
    /**
     * Looks up by position in values(), not by the index field; the two agree because each
     * declared index equals its declaration order. Out-of-range input gives null.
     */
    public static DragonLineage atIndex(int index) { return index < 0 || index >= values().length ? null : values()[index]; }
    public static DragonLineage fromId(String id) {
        // Uses a case-sensitive linear scan; an unknown or null id returns null.
        for (DragonLineage lineage : values()) if (lineage.id.equals(id)) return lineage;
        return null;
    }
}
