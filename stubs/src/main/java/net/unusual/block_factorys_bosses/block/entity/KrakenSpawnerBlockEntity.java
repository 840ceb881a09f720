// Stand-in for Block Factory's Bosses' KrakenSpawnerBlockEntity: the ship spawner and the pirates it summoned.
package net.unusual.block_factorys_bosses.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.unusual.block_factorys_bosses.init.BossesRiseBlocks;
import net.unusual.block_factorys_bosses.init.BossesRiseEntities;

public class KrakenSpawnerBlockEntity extends BlockEntity {
    public static final PiratePoint<?>[] PIRATE_POINTS = {
            new PiratePoint<>(BossesRiseEntities.PIRATE_CREW, new Vec3[]{new Vec3(2, 0, 0), new Vec3(-2, 0, 0)}),
            new PiratePoint<>(BossesRiseEntities.PIRATE_GUNNER, new Vec3[]{new Vec3(0, 0, 3), new Vec3(0, 0, -3)}),
            new PiratePoint<>(BossesRiseEntities.PIRATE_CAPTAIN, new Vec3[]{Vec3.ZERO})};

    private final List<UUID> pirateList = new ArrayList<>();
    private boolean spawnedPiratesFlag;

    public KrakenSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(BossesRiseBlocks.KRAKEN_SPAWNER_ENTITY, pos, state);
    }

    /** A kind of pirate and the offsets it may stand at around the spot it is summoned to. */
    public record PiratePoint<T extends Entity>(EntityType<T> type, Vec3[] offsets) {
        /** Summons the pirate at the first offset; null when the level refuses it. */
        public UUID trySummon(ServerLevel level, Vec3 origin, Direction facing) {
            T entity = type.create(level);
            if (entity == null) return null;
            Vec3 offset = offsets.length == 0 ? Vec3.ZERO : offsets[0];
            entity.setPos(origin.add(offset));
            entity.setYRot(facing.toYRot());
            return level.addFreshEntity(entity) ? entity.getUUID() : null;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag pirates = new ListTag();
        for (UUID id : pirateList) pirates.add(StringTag.valueOf(id.toString()));
        tag.put("Pirates", pirates);
        tag.putBoolean("SpawnedPirates", spawnedPiratesFlag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        pirateList.clear();
        ListTag pirates = tag.getList("Pirates", Tag.TAG_STRING);
        for (int i = 0; i < pirates.size(); i++) pirateList.add(UUID.fromString(pirates.getString(i)));
        spawnedPiratesFlag = tag.getBoolean("SpawnedPirates");
    }
}
