// Stand-in for Block Factory's Bosses' KrakenSpawnerBlockEntity: the ship spawner, the pirates it summoned and the Kraken it calls.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenEntity;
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

    /**
     * With a player within 32 blocks the spawner summons its crew once, one pirate at each point's offsets around the
     * block; once none of its pirates lives, it summons the Kraken at the ship in its first phase and is gone.
     */
    public void tick(Level level) {
        if (!(level instanceof ServerLevel server)
                || server.players().stream().noneMatch(p -> p.distanceToSqr(getBlockPos().getCenter()) <= 32.0 * 32.0)) return;
        Direction facing = getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        Vec3 origin = Vec3.atBottomCenterOf(getBlockPos().above());
        if (!spawnedPiratesFlag) {
            for (PiratePoint<?> point : PIRATE_POINTS) for (Vec3 offset : point.offsets()) {
                UUID id = new PiratePoint<>(point.type(), new Vec3[]{offset}).trySummon(server, origin, facing);
                if (id != null) pirateList.add(id);
            }
            spawnedPiratesFlag = true;
            setChanged();
            return;
        }
        if (pirateList.removeIf(id -> !(server.getEntity(id) instanceof LivingEntity pirate) || !pirate.isAlive())) setChanged();
        if (!pirateList.isEmpty()) return;
        KrakenEntity kraken = BossesRiseEntities.KRAKEN.get().create(server);
        kraken.setShipPosition(getBlockPos(), facing);
        kraken.setBossPhase(0);
        kraken.moveTo(origin.x, origin.y, origin.z, facing.toYRot(), 0.0F);
        server.removeBlock(getBlockPos(), false);
        server.addFreshEntity(kraken);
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
