// Stand-in for Block Factory's Bosses' SandwormEntity: only the members this project calls.
package net.unusual.block_factorys_bosses.entity.boss.sandworm;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.unusual.block_factorys_bosses.entity.boss.AbstractStateBossEntity;
import net.unusual.block_factorys_bosses.state.StateRef;

public class SandwormEntity extends AbstractStateBossEntity {
    private static final StateRef INTRO_STATE = new StateRef("intro");
    private static final StateRef DEAD_STATE = new StateRef("dead");

    public SandwormEntity(EntityType<? extends SandwormEntity> type, Level level) {
        super(type, level);
    }

    private void startFight() {
        getStateController().activate(INTRO_STATE);
        setBossPhase(0);
    }

    protected boolean reallyHurt(DamageSource source, float amount) {
        if (getBossPhase() == -1) startFight();
        return super.hurt(source, amount);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return reallyHurt(source, amount);
    }

    protected void startDeathSequence() {
        getStateController().deactivate(INTRO_STATE);
        getStateController().activate(DEAD_STATE);
    }

    public boolean isDying() { return getStateController().hasActiveStateRef(DEAD_STATE); }

    /** Death waits until the death sequence has started. */
    public boolean shouldCancelDeath() {
        if (!isDying()) {
            startDeathSequence();
            return true;
        }
        return false;
    }

    /** A lethal hit the worm holds back puts it into its dead state instead. */
    @Override
    public void die(DamageSource source) {
        if (!shouldCancelDeath()) super.die(source);
    }

    /** A worm in its dead state with no health left dies on its next tick. */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && isDying() && isDeadOrDying()) die(damageSources().generic());
    }
}
