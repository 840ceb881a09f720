package com.elneren.megadragons.content;

import com.elneren.megadragons.runtime.StymphalianEncounters;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/** Calls the world's one scripted Stymphalian bird above the clicked block. */
public final class StymphalianSpawnEggItem extends Item {

    public StymphalianSpawnEggItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
        }
        Vec3 position = Vec3.atCenterOf(context.getClickedPos().relative(context.getClickedFace()));
        // The encounter refuses a second bird; the egg is used up only when one spawned.
        if (!StymphalianEncounters.spawn(player, position, player.isCreative())) {
            return InteractionResult.FAIL;
        }
        context.getItemInHand().consume(1, player);
        return InteractionResult.CONSUME;
    }
}
