// Stand-in for Block Factory's Bosses' AbstractStateBossEntity: a boss driven by a state controller and a synced phase.
package net.unusual.block_factorys_bosses.entity.boss;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.unusual.block_factorys_bosses.state.StateController;

public abstract class AbstractStateBossEntity extends AbstractBossEntity {
    public static final EntityDataAccessor<Integer> DATA_BOSS_PHASE =
            SynchedEntityData.defineId(AbstractStateBossEntity.class, EntityDataSerializers.INT);

    private final StateController stateController = new StateController();

    protected AbstractStateBossEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_BOSS_PHASE, -1);
    }

    public StateController getStateController() { return stateController; }

    @Override
    public int getBossPhase() { return getEntityData().get(DATA_BOSS_PHASE); }

    @Override
    public void setBossPhase(int phase) { getEntityData().set(DATA_BOSS_PHASE, phase); }

    protected void setBarVisible(boolean visible) { bossEvent.setVisible(visible); }
}
