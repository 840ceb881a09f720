// Stand-in for Cataclysm's Ancient_Remnant_Entity: only the members this project calls or reads, and the necklace it is woken with.
package com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.IABossMonsters.Ancient_Remnant;

import com.github.L_Ender.cataclysm.entity.etc.Animation_Monsters;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Ancient_Remnant_Entity extends Animation_Monsters {
    /** The boss's own bar, which megacataclysm binds to the encounter. */
    private final ServerBossEvent bossEvent = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.YELLOW,
            BossEvent.BossBarOverlay.PROGRESS);
    private static final ResourceLocation NECKLACE = ResourceLocation.fromNamespaceAndPath("cataclysm", "necklace_of_the_desert");
    private boolean necklace;

    public Ancient_Remnant_Entity(EntityType<? extends Monster> type, Level level) {
        super(type, level, "remnant_music");
    }

    /** Whether the desert necklace has been offered to the Remnant. */
    public boolean getNecklace() {
        return necklace;
    }

    public void setNecklace(boolean necklace) {
        this.necklace = necklace;
    }

    /** A player holding the desert necklace gives it to the sleeping Remnant, which wakes. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (necklace || !NECKLACE.equals(BuiltInRegistries.ITEM.getKey(held.getItem()))) return super.mobInteract(player, hand);
        if (!level().isClientSide) {
            held.shrink(1);
            setNecklace(true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Necklace", necklace);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        necklace = tag.getBoolean("Necklace");
    }

    /** The Remnant sleeps until it has its necklace. */
    public boolean isSleep() {
        return !necklace;
    }
}
