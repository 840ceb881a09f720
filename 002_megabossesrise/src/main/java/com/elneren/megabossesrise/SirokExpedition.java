/*
 * Places an island's expedition content from authored point lists: guard mobs, loot barrels,
 * pyramid chests and brushable dig sites. points reads and checks a template's expedition.json
 * once and caches the immutable list by template id. populate walks that list and maps each local
 * point to world coordinates around the island centre. SirokWorldData.populated records finished
 * point indices, so a marked point is skipped on every later call.
 */
package com.elneren.megabossesrise;

import com.google.gson.JsonParser;
import com.elneren.megacore.loot.LootrContainerConversionService;
import com.elneren.megastart.api.OffshoreIsland;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.AABB;

final class SirokExpedition {
    /**
     * kind is guard, cache, dig or pyramid_cache; local is a position inside the template's
     * 832-block square.
     */
    record Point(String kind, BlockPos local) {}
    private static final Map<String, List<Point>> points = new HashMap<>();

    static List<Point> points() { return points("azhariq_v2"); }

    /**
     * A pot counts as untouched only when its saved tag has none of these four keys. Any stored
     * item, loot table, component data or name keeps it from being replaced.
     */
    static boolean untouchedPyramidPot(CompoundTag tag) { return !tag.contains("item") && !tag.contains("LootTable")
            && !tag.contains("components") && !tag.contains("CustomName"); }

    static List<Point> points(String template) {
        // A cached list is returned at once; only the four azhariq templates can be loaded.
        if (points.containsKey(template)) return points.get(template);
        if (!Set.of("azhariq_v1", "azhariq_v2", "azhariq_v3", "azhariq_v4").contains(template))
            throw new IllegalArgumentException("Unknown expedition terrain");
        try (var stream = MegaBossesRise.class.getResourceAsStream(
                "/data/megabossesrise/islands/" + template + "/expedition.json");
             var reader = new InputStreamReader(Objects.requireNonNull(stream), StandardCharsets.UTF_8)) {
            var result = new ArrayList<Point>();
            for (var element : JsonParser.parseReader(reader).getAsJsonArray()) {
                var j = element.getAsJsonObject(); var p = j.getAsJsonArray("pos");
                String kind = j.get("kind").getAsString();
                if (!Set.of("guard", "cache", "dig", "pyramid_cache").contains(kind))
                    throw new IllegalArgumentException("Unknown expedition point");
                var pos = new BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt());
                // Valid x and z run 0 to 831, and y runs -63 to 190. One bad entry rejects the
                // whole file, and nothing is cached.
                if (pos.getX() < 0 || pos.getX() >= 832 || pos.getZ() < 0 || pos.getZ() >= 832
                        || pos.getY() < -63 || pos.getY() > 190)
                    throw new IllegalArgumentException("Expedition point outside terrain");
                result.add(new Point(kind, pos));
            }
            var loaded = List.copyOf(result); points.put(template, loaded); return loaded;
        } catch (IOException e) { throw new IllegalStateException("Cannot read expedition", e); }
    }

    static void populate(ServerLevel level, OffshoreIsland site, SirokWorldData data) {
        // Local y is used unchanged, while x and z are shifted. Local (416, 60, 0) lands at the
        // centre's x, at y 60, 416 blocks north of the centre.
        var population = points(site.templateId().getPath()); int work = 0;
        // Finishes at most four points per call; skipped points don't count toward that limit.
        for (int i = 0; i < population.size() && work < 4; i++) {
            if (data.populated.contains(i)) continue;
            // Template points are local to the 832-block square; 416 recentres them on the island.
            var point = population.get(i); var pos = site.center().offset(point.local().getX() - 416, 0,
                    point.local().getZ() - 416).atY(point.local().getY());
            // Needs the block and entity chunks loaded and a non-spectator that SirokRuntime.near
            // places within 40 blocks. Otherwise the point stays unmarked and is tried again on a
            // later call.
            if (!level.hasChunkAt(pos) || !level.areEntitiesLoaded(new ChunkPos(pos).toLong())
                    || level.players().stream().noneMatch(p -> !p.isSpectator() && SirokRuntime.near(p, pos, 40)))
                continue;
            if (point.kind().equals("guard")) {
                // Caps the area at 16 tagged guards within 40 blocks; when that is reached the
                // point stays unmarked.
                if (level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(40), e ->
                        e.getPersistentData().contains("megabossesrise:expedition_guard")).size() >= 16) continue;
                // This name-based UUID comes from the world seed and point index, so a point
                // always maps to the same guard. If that guard already exists, nothing spawns, but
                // the point is still marked.
                var uuid = UUID.nameUUIDFromBytes(("azhariq:" + level.getSeed() + ":" + i).getBytes(StandardCharsets.UTF_8));
                if (level.getEntity(uuid) == null) {
                    // The feet and head blocks must both lack collision; a blocked spot stays
                    // unmarked.
                    if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                            || !level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) continue;
                    // Indices divisible by three get skeletons (0, 3, 6…); the rest get husks.
                    var mob = (Mob) (i % 3 == 0 ? EntityType.SKELETON : EntityType.HUSK).create(level);
                    if (mob == null) throw new IllegalStateException("Missing expedition mob");
                    mob.setUUID(uuid); mob.moveTo(pos.getX() + .5, pos.getY(), pos.getZ() + .5, 0, 0);
                    mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.STRUCTURE, null);
                    // The persistent-data tag makes this mob count toward the 16-guard cap.
                    mob.setPersistenceRequired(); mob.getPersistentData().putInt("megabossesrise:expedition_guard", i);
                    if (!level.addFreshEntity(mob)) throw new IllegalStateException("Cannot populate expedition guard");
                }
            } else if (point.kind().equals("pyramid_cache")) {
                if (level.getBlockEntity(pos) instanceof DecoratedPotBlockEntity pot
                        && untouchedPyramidPot(pot.saveWithFullMetadata(level.registryAccess()))) {
                    // The chest faces the pyramid's local centre along the larger axis. With the
                    // v2 centre and a point at local (400, y, 410), dx = 57 and dz = -4, so it
                    // faces EAST.
                    BlockPos localCenter = !site.templateId().getPath().equals("azhariq_v1") ? new BlockPos(457, 49, 406)
                            : new BlockPos(406, 49, 374); int dx = localCenter.getX() - point.local().getX(); int dz = localCenter.getZ() - point.local().getZ();
                    Direction facing = Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? Direction.EAST : Direction.WEST) : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
                    // Flag 2 sends the change to clients without updating neighbours.
                    if (!level.setBlock(pos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing), 2))
                        throw new IllegalStateException("Cannot replace authored pyramid pot");
                    if (!(level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity chest))
                        throw new IllegalStateException("Pyramid chest has no container");
                    // The seed is the world seed XOR the packed position, so each spot's roll is
                    // fixed per world.
                    chest.setLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                            ResourceLocation.parse("megarewards:chests/bonus_chest_lite")), level.getSeed() ^ pos.asLong());
                    LootrContainerConversionService.convertLootContainerNow(level, pos);
                }
            }
            else if (point.kind().equals("cache")) {
                // Only sandstone becomes a barrel; any other block still gets the point marked,
                // with nothing placed.
                if (level.getBlockState(pos).is(Blocks.SANDSTONE)) {
                    level.setBlock(pos, Blocks.BARREL.defaultBlockState(), 2);
                    if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity container)
                        container.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, MegaBossesRise.id("chests/expedition_supplies")), level.getSeed() ^ pos.asLong());
                }
            } else if (level.getBlockEntity(pos) instanceof BrushableBlockEntity brushable) {
                // The loot table and seed go into a full save of the block entity, which is loaded
                // back and marked changed.
                var tag = brushable.saveWithFullMetadata(level.registryAccess());
                tag.putString("LootTable", MegaBossesRise.id("archaeology/expedition").toString());
                tag.putLong("LootTableSeed", level.getSeed() ^ pos.asLong());
                brushable.loadWithComponents(tag, level.registryAccess());
                brushable.setChanged();
            }
            // Every branch that didn't continue reaches here, including filled pots and blocks of
            // the wrong type, so those points are never retried.
            data.populated.add(i); data.setDirty(); work++;
        }
    }

}
