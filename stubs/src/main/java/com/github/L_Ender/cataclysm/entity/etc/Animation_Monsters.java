// Stand-in for Cataclysm's Animation_Monsters: the monster base its bosses share; only the members this project calls, reads or hooks.
package com.github.L_Ender.cataclysm.entity.etc;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Animation_Monsters extends Monster {
    /** How far a player may be from the boss and still hear its music. */
    private static final double MUSIC_RANGE = 64.0D;
    private final SoundEvent bossMusic;
    private GlobalPos homePos;
    private boolean playingMusic;

    /** A boss with its own music track (cataclysm:<track>). */
    protected Animation_Monsters(EntityType<? extends Monster> type, Level level, String track) {
        super(type, level);
        this.bossMusic = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cataclysm", track));
    }

    public SoundEvent getBossMusic() {
        return bossMusic;
    }

    /** The music plays while the boss lives, is not silenced and a player can hear it. */
    protected boolean canPlayMusic() {
        return isAlive() && !isSilent() && level().players().stream().anyMatch(this::canPlayerHearMusic);
    }

    public boolean canPlayerHearMusic(Player player) {
        return player.isAlive() && !player.isSpectator() && distanceToSqr(player) <= MUSIC_RANGE * MUSIC_RANGE;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) playingMusic = canPlayMusic();
    }

    /** The place the boss keeps to, or null when none was set. */
    public GlobalPos getHomePos() {
        return homePos;
    }

    public void setHomePos(GlobalPos homePos) {
        this.homePos = homePos;
    }
}
