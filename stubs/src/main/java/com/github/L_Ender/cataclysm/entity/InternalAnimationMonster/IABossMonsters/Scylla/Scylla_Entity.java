// Stand-in for Cataclysm's Scylla_Entity: only the members this project calls or reads, and the right-click that rouses her.
package com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.IABossMonsters.Scylla;

import com.github.L_Ender.cataclysm.entity.etc.Animation_Monsters;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Scylla_Entity extends Animation_Monsters {
    /** The boss's own bar, which megacataclysm binds to the encounter. */
    private final ServerBossEvent bossEvent = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.BLUE,
            BossEvent.BossBarOverlay.PROGRESS);
    private boolean act;

    public Scylla_Entity(EntityType<? extends Monster> type, Level level) {
        super(type, level, "scylla_music");
    }

    /** Whether Scylla has been roused to fight. */
    public boolean getAct() {
        return act;
    }

    public void setAct(boolean act) {
        this.act = act;
    }

    /** A player's right-click rouses the sleeping Scylla. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (act) return super.mobInteract(player, hand);
        if (!level().isClientSide) setAct(true);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Act", act);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        act = tag.getBoolean("Act");
    }
}
