// Stand-in for Block Factory's Bosses' KrakenEntity: the ship-bound kraken body and its tentacle timers.
package net.unusual.block_factorys_bosses.entity.boss.kraken;

import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.unusual.block_factorys_bosses.entity.boss.AbstractStateBossEntity;

public class KrakenEntity extends AbstractStateBossEntity {
    protected final SortedSet<TentacleRespawnTimer> tentacleRespawnTimers =
            new TreeSet<>(Comparator.comparingInt(TentacleRespawnTimer::ticksLeft));
    private BlockPos shipPosition = BlockPos.ZERO;
    private Direction shipDirection = Direction.NORTH;

    public KrakenEntity(EntityType<? extends KrakenEntity> type, Level level) {
        super(type, level);
    }

    public static class TentacleRespawnTimer {
        private final String tentacleId;
        private final int ticksLeft;

        public TentacleRespawnTimer(String tentacleId, int ticksLeft) {
            this.tentacleId = tentacleId;
            this.ticksLeft = ticksLeft;
        }

        public String tentacleId() { return tentacleId; }

        public int ticksLeft() { return ticksLeft; }
    }

    public void setShipPosition(BlockPos pos, Direction direction) {
        this.shipPosition = pos;
        this.shipDirection = direction;
    }

    public BlockPos getShipPosition() { return shipPosition; }

    /** The tentacles loaded around the ship. */
    public List<KrakenTentacleEntity> getLoadedTentacles() {
        return level().getEntitiesOfClass(KrakenTentacleEntity.class, new AABB(shipPosition).inflate(64));
    }

    protected void tryInitializeShipCache() {}

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putLong("ShipPosition", shipPosition.asLong());
        tag.putString("ShipDirection", shipDirection.getName());
        ListTag timers = new ListTag();
        for (TentacleRespawnTimer timer : tentacleRespawnTimers) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", timer.tentacleId());
            entry.putInt("Ticks", timer.ticksLeft());
            timers.add(entry);
        }
        tag.put("TentacleRespawnTimers", timers);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        shipPosition = BlockPos.of(tag.getLong("ShipPosition"));
        Direction direction = Direction.byName(tag.getString("ShipDirection"));
        if (direction != null) shipDirection = direction;
        tentacleRespawnTimers.clear();
        ListTag timers = tag.getList("TentacleRespawnTimers", Tag.TAG_COMPOUND);
        for (int i = 0; i < timers.size(); i++) {
            CompoundTag entry = timers.getCompound(i);
            tentacleRespawnTimers.add(new TentacleRespawnTimer(entry.getString("Id"), entry.getInt("Ticks")));
        }
    }
}
