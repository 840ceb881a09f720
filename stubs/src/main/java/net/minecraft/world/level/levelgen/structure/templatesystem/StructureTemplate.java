// Stand-in for Minecraft's StructureTemplate: a saved block layout, read from NBT and placed in a level.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    private final List<Palette> palettes = new ArrayList<>();
    private final List<StructureEntityInfo> entityInfoList = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    public Vec3i getSize() {
        return size;
    }

    /** Reads "size", "palette" and "blocks" (pos, state index, nbt) and "entities" (pos, blockPos, nbt). */
    public void load(HolderGetter<Block> blocks, CompoundTag tag) {
        palettes.clear();
        entityInfoList.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2)) : new Vec3i(0, 0, 0);
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) states.add(NbtUtils.readBlockState(blocks, paletteTag.getCompound(i)));
        List<StructureBlockInfo> infos = new ArrayList<>();
        ListTag blockTag = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockTag.size(); i++) {
            CompoundTag entry = blockTag.getCompound(i);
            ListTag pos = entry.getList("pos", Tag.TAG_INT);
            infos.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                    states.get(entry.getInt("state")), entry.contains("nbt") ? entry.getCompound("nbt") : null));
        }
        // Only the single "palette" list is read, into one palette; Minecraft also reads a
        // "palettes" list of several and picks one at random when placing.
        palettes.add(new Palette(infos));
        ListTag entityTag = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entityTag.size(); i++) {
            CompoundTag entry = entityTag.getCompound(i);
            ListTag pos = entry.getList("blockPos", Tag.TAG_INT);
            BlockPos blockPos = new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2));
            ListTag exact = entry.getList("pos", Tag.TAG_DOUBLE);
            entityInfoList.add(new StructureEntityInfo(exact.size() == 3 ? new Vec3(exact.getDouble(0), exact.getDouble(1),
                    exact.getDouble(2)) : Vec3.atBottomCenterOf(blockPos), blockPos, entry.getCompound("nbt")));
        }
    }

    /** Writes "size", "palette", "blocks" and "entities" in the form load reads. */
    public CompoundTag save(CompoundTag tag) {
        ListTag sizeTag = new ListTag();
        sizeTag.add(net.minecraft.nbt.IntTag.valueOf(size.getX()));
        sizeTag.add(net.minecraft.nbt.IntTag.valueOf(size.getY()));
        sizeTag.add(net.minecraft.nbt.IntTag.valueOf(size.getZ()));
        tag.put("size", sizeTag);
        List<BlockState> states = new ArrayList<>();
        ListTag blockTag = new ListTag();
        for (StructureBlockInfo info : palettes.isEmpty() ? List.<StructureBlockInfo>of() : palettes.getFirst().blocks()) {
            int index = states.indexOf(info.state());
            if (index < 0) {
                index = states.size();
                states.add(info.state());
            }
            CompoundTag entry = new CompoundTag();
            entry.put("pos", intList(info.pos()));
            entry.putInt("state", index);
            if (info.nbt() != null) entry.put("nbt", info.nbt());
            blockTag.add(entry);
        }
        ListTag paletteTag = new ListTag();
        for (BlockState state : states) {
            CompoundTag entry = new CompoundTag();
            // Only the block id is written, so state properties such as facing are lost and a
            // reload gives each block its default state; Minecraft writes the properties too.
            entry.putString("Name", net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            paletteTag.add(entry);
        }
        tag.put("palette", paletteTag);
        tag.put("blocks", blockTag);
        ListTag entityTag = new ListTag();
        for (StructureEntityInfo info : entityInfoList) {
            CompoundTag entry = new CompoundTag();
            ListTag exact = new ListTag();
            for (double value : new double[]{info.pos.x, info.pos.y, info.pos.z}) exact.add(net.minecraft.nbt.DoubleTag.valueOf(value));
            entry.put("pos", exact);
            entry.put("blockPos", intList(info.blockPos));
            entry.put("nbt", info.nbt);
            entityTag.add(entry);
        }
        tag.put("entities", entityTag);
        return tag;
    }

    private static ListTag intList(BlockPos pos) {
        ListTag list = new ListTag();
        list.add(net.minecraft.nbt.IntTag.valueOf(pos.getX()));
        list.add(net.minecraft.nbt.IntTag.valueOf(pos.getY()));
        list.add(net.minecraft.nbt.IntTag.valueOf(pos.getZ()));
        return list;
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos origin) {
        BlockPos first = origin.offset(calculateRelativePosition(settings, BlockPos.ZERO));
        BlockPos last = origin.offset(calculateRelativePosition(settings,
                new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1)));
        return BoundingBox.fromCorners(first, last);
    }

    /**
     * Places the first palette's blocks through the processors, turned by the rotation, and its entities unless the
     * settings ignore them; false when there is nothing to place.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (palettes.isEmpty()) return false;
        List<StructureBlockInfo> blocks = palettes.getFirst().blocks();
        // A template with entities but no blocks gives false and places nothing here, while
        // Minecraft still places its entities.
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo original : blocks) {
            BlockPos world = origin.offset(calculateRelativePosition(settings, original.pos()));
            StructureBlockInfo current = new StructureBlockInfo(world, original.state(), original.nbt());
            for (StructureProcessor processor : settings.getProcessors()) {
                current = processor.processBlock(level, origin, pivot, original, current, settings);
                if (current == null) break;
            }
            if (current == null) continue;
            if (settings.getBoundingBox() != null && !settings.getBoundingBox().isInside(current.pos())) continue;
            // The state is only rotated, while Minecraft also mirrors it, so with a mirror set the
            // positions flip here but the facings do not.
            level.setBlock(current.pos(), current.state().rotate(settings.getRotation()), flags);
            if (current.nbt() != null) {
                BlockEntity blockEntity = level.getBlockEntity(current.pos());
                if (blockEntity != null) blockEntity.loadWithComponents(current.nbt(), level.registryAccess());
            }
        }
        if (!settings.isIgnoreEntities()) placeEntities(level, origin, settings);
        return true;
    }

    /** Makes each saved entity from its id and NBT (a fresh UUID) and adds it at its placed position's centre. */
    private void placeEntities(ServerLevelAccessor level, BlockPos origin, StructurePlaceSettings settings) {
        for (StructureEntityInfo info : entityInfoList) {
            BlockPos world = origin.offset(calculateRelativePosition(settings, info.blockPos));
            if (settings.getBoundingBox() != null && !settings.getBoundingBox().isInside(world)) continue;
            CompoundTag nbt = info.nbt.copy();
            nbt.remove("UUID");
            net.minecraft.world.entity.Entity entity = net.minecraft.world.entity.EntityType.loadEntityRecursive(nbt,
                    level.getLevel(), loaded -> loaded);
            if (entity == null) continue;
            // Minecraft moves the entity to its exact saved position transformed with the template
            // and turns its yaw; here it goes to the centre of its block with its loaded facing
            // kept.
            entity.moveTo(world.getX() + 0.5D, world.getY(), world.getZ() + 0.5D);
            level.getLevel().addFreshEntity(entity);
        }
    }

    /** The first palette's blocks of the given block, at their world positions for the origin and settings. */
    public List<StructureBlockInfo> filterBlocks(BlockPos origin, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> found = new ArrayList<>();
        for (StructureBlockInfo info : palettes.isEmpty() ? List.<StructureBlockInfo>of() : palettes.getFirst().blocks()) {
            if (info.state().is(block)) found.add(new StructureBlockInfo(
                    origin.offset(calculateRelativePosition(settings, info.pos())), info.state(), info.nbt()));
        }
        return found;
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    /** Mirrors, then turns the position about the pivot in the horizontal plane. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case NONE -> new BlockPos(x, y, z);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
        };
    }

    public record Palette(List<StructureBlockInfo> blocks) {
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }

    public static class StructureEntityInfo {
        public final Vec3 pos;
        public final BlockPos blockPos;
        public final CompoundTag nbt;

        public StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {
            this.pos = pos;
            this.blockPos = blockPos;
            this.nbt = nbt;
        }
    }
}
