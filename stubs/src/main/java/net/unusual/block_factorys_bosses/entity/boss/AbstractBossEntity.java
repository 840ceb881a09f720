// Stand-in for Block Factory's Bosses' AbstractBossEntity: a named-state boss with a boss bar.
package net.unusual.block_factorys_bosses.entity.boss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.unusual.block_factorys_bosses.client.CinematicEntity;
import net.unusual.block_factorys_bosses.util.BossHandling;
import software.bernie.geckolib.animatable.GeoEntity;

public abstract class AbstractBossEntity extends Monster implements GeoEntity, CinematicEntity {
    public record State(String name) {
    }

    protected final ServerBossEvent bossEvent;
    protected State state;
    private boolean playingMusic;
    private int bossPhase;

    protected AbstractBossEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.bossEvent = new ServerBossEvent(Component.translatable(type.getDescriptionId()),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    }

    /** A player who starts tracking the boss sees its bar; one who stops, no longer. */
    @Override
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    public State getState() { return state; }

    /** Entering a state plays its animation on the main controller (sent to the clients through GeckoLib). */
    public void setState(String name) {
        this.state = name == null ? null : new State(name);
        if (name != null) triggerAnim("main_controller", name);
    }

    public boolean isState(String name) { return state != null && state.name().equals(name); }

    public int getBossPhase() { return bossPhase; }

    public void setBossPhase(int phase) { this.bossPhase = phase; }

    public boolean isPlayingMusic() { return playingMusic; }

    public void setPlayingMusic(boolean playing) {
        this.playingMusic = playing;
        BossHandling.updatePlayingMusic(bossEvent.getId(), playing);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (state != null) tag.putString("State", state.name());
        tag.putInt("BossPhase", getBossPhase());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("State")) setState(tag.getString("State"));
        if (tag.contains("BossPhase")) setBossPhase(tag.getInt("BossPhase"));
    }
}
