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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.unusual.block_factorys_bosses.entity.boss.AbstractStateBossEntity;
import net.unusual.block_factorys_bosses.entity.decoration.CannonEntity;
import net.unusual.block_factorys_bosses.init.BossesRiseEntities;

public class KrakenEntity extends AbstractStateBossEntity {
    protected final SortedSet<TentacleRespawnTimer> tentacleRespawnTimers =
            new TreeSet<>(Comparator.comparingInt(TentacleRespawnTimer::ticksLeft));
    private BlockPos shipPosition = BlockPos.ZERO;
    private Direction shipDirection = Direction.NORTH;
    /** The first phase's eight tentacles, four a side; the port side's second and the starboard side's third grip the ship's cannons. */
    private static final List<String> FIRST_TENTACLES = List.of("1_port_1", "1_port_2", "1_port_3", "1_port_4",
            "1_starboard_1", "1_starboard_2", "1_starboard_3", "1_starboard_4");
    private static final List<String> CANNON_GRIPS = List.of("1_port_2", "1_starboard_3");
    /** The ship's cannons, once the ship cache is set up. */
    private List<CannonEntity> shipCannons;
    private boolean firstTentaclesRaised;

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

    public Direction getShipFacing() { return shipDirection; }

    /** Under the water the Kraken is hidden. */
    public boolean isHidden() { return isUnderWater(); }

    /** Once its fight has begun, its phase follows its health down by quarters: 1 from three quarters, 2 from half, 3 from a quarter. */
    @Override
    public void setHealth(float health) {
        super.setHealth(health);
        if (getBossPhase() >= 0) setBossPhase(Math.max(getBossPhase(), Math.min(3, (int) (4 * (1 - getHealth() / getMaxHealth())))));
    }

    /** A dead Kraken takes the tentacles it raised with it. */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        super.die(source);
        if (!isDeadOrDying() || !(level() instanceof ServerLevel)) return;
        for (KrakenTentacleEntity tentacle : getLoadedTentacles()) {
            if (getUUID().equals(tentacle.getOwnerUUID())) tentacle.discard();
        }
    }

    /** The tentacles loaded around the ship. */
    public List<KrakenTentacleEntity> getLoadedTentacles() {
        return level().getEntitiesOfClass(KrakenTentacleEntity.class, new AABB(shipPosition).inflate(64));
    }

    /** Finds the cannons on the ship. */
    protected void tryInitializeShipCache() {
        if (shipCannons == null) shipCannons = level().getEntitiesOfClass(CannonEntity.class, new AABB(shipPosition).inflate(64));
    }

    /** In the first phase the Kraken raises its eight tentacles where it is, those that grip a cannon onto the cannon. */
    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel) || getBossPhase() != 0 || firstTentaclesRaised) return;
        tryInitializeShipCache();
        if (shipCannons == null) return;
        firstTentaclesRaised = true;
        int cannons = 0;
        for (String id : FIRST_TENTACLES) {
            Entity cannon = CANNON_GRIPS.contains(id) && cannons < shipCannons.size() ? shipCannons.get(cannons++) : null;
            KrakenTentacleEntity tentacle = new KrakenTentacleEntity(BossesRiseEntities.KRAKEN_TENTACLE.get(), level());
            tentacle.raise(id, cannon == null ? KrakenTentacleEntity.TentacleType.NORMAL : KrakenTentacleEntity.TentacleType.CANNON, getUUID());
            Entity at = cannon == null ? this : cannon;
            tentacle.moveTo(at.getX(), at.getY(), at.getZ());
            level().addFreshEntity(tentacle);
            if (cannon != null) tentacle.startRiding(cannon, true);
        }
    }

    /** No caller names the time to a tentacle's respawn: the stand-in keeps the death as a timer that does not run down. */
    void tentacleDied(String id) {
        tentacleRespawnTimers.add(new TentacleRespawnTimer(id, 0));
    }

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
        tag.putBoolean("FirstTentaclesRaised", firstTentaclesRaised);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        shipPosition = BlockPos.of(tag.getLong("ShipPosition"));
        Direction direction = Direction.byName(tag.getString("ShipDirection"));
        if (direction != null) shipDirection = direction;
        firstTentaclesRaised = tag.getBoolean("FirstTentaclesRaised");
        tentacleRespawnTimers.clear();
        ListTag timers = tag.getList("TentacleRespawnTimers", Tag.TAG_COMPOUND);
        for (int i = 0; i < timers.size(); i++) {
            CompoundTag entry = timers.getCompound(i);
            tentacleRespawnTimers.add(new TentacleRespawnTimer(entry.getString("Id"), entry.getInt("Ticks")));
        }
    }
}
