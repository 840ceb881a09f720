/*
 * Holds the fixed table of six side bosses and looks them up by site path, structure template or
 * tagged entity. Each Boss derives all of its identifiers from its site and name strings. Every
 * lookup is a linear scan over ALL that returns the first match or null.
 */
package com.elneren.megabic.illager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class SideBossCatalog {
    public static final String PREVIEW_TAG = "megabic_side_boss_preview";

    /**
     * site feeds the location, template and quest ids, and name feeds the trigger, boss id, tag
     * and translation key; for example site "smeltery" gives megabic:illager_smeltery and
     * illagerstructures:smeltery, and name "smeltery_master" gives
     * megabic:smeltery_master_defeated. health is used as the boss's maximum health.
     */
    public record Boss(String site, String name, String entity, BlockPos resident, float health) {
        public ResourceLocation location() { return id("illager_" + site); }
        public ResourceLocation template() { return ResourceLocation.parse("illagerstructures:" + site); }
        public ResourceLocation quest() { return id("discover_" + site); }
        public ResourceLocation defeatedTrigger() { return id(name + "_defeated"); }
        public ResourceLocation bossId() { return id(name); }
        public String tag() { return "megabic_side_boss_" + name; }
        public String nameKey() { return "entity.megabic." + name; }
    }

    public static final List<Boss> ALL = List.of(
            new Boss("illager_fort", "fort_commander", "minecraft:evoker", new BlockPos(20, 25, 10), 100F),
            new Boss("smeltery", "smeltery_master", "minecraft:evoker", new BlockPos(22, 11, 20), 100F),
            new Boss("illager_galleon", "galleon_captain", "minecraft:evoker", new BlockPos(6, 14, 13), 100F),
            new Boss("ocean_citadel", "citadel_illusioner", "minecraft:illusioner", new BlockPos(26, 30, 26), 100F),
            new Boss("balloon_tower", "balloon_captain", "minecraft:pillager", new BlockPos(16, 28, 20), 100F),
            new Boss("illager_mole_surface", "drilling_foreman", "minecraft:vindicator", new BlockPos(7, 7, 20), 120F));

    private SideBossCatalog() {}
    public static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("megabic", path); }
    /**
     * Returns null when no boss uses the given site path.
     */
    public static Boss forSite(String path) { return ALL.stream().filter(boss -> boss.site().equals(path)).findFirst().orElse(null); }
    public static Boss forTemplate(ResourceLocation id) { return ALL.stream().filter(boss -> boss.template().equals(id)).findFirst().orElse(null); }
    /**
     * A mob matches only if it carries the boss tag and its registered entity type id equals the
     * boss's entity string, so a tagged mob of the wrong type gets null.
     */
    public static Boss forEntity(Entity entity) { return ALL.stream().filter(boss -> entity.getTags().contains(boss.tag())
            && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString().equals(boss.entity())).findFirst().orElse(null); }
}
