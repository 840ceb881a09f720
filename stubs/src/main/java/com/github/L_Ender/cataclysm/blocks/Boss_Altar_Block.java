// Stand-in for Cataclysm's ritual altars (the Altar of Fire, the Altar of Abyss): the ritual item used on the altar calls its boss up onto it.
package com.github.L_Ender.cataclysm.blocks;

import com.mojang.serialization.MapCodec;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class Boss_Altar_Block extends Block {
    private final ResourceLocation ritualItem;
    private final Supplier<EntityType<? extends Monster>> boss;

    public Boss_Altar_Block(ResourceLocation ritualItem, Supplier<EntityType<? extends Monster>> boss, BlockBehaviour.Properties properties) {
        super(properties);
        this.ritualItem = ritualItem;
        this.boss = boss;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(() -> new Boss_Altar_Block(ritualItem, boss, BlockBehaviour.Properties.of()));
    }

    /** The ritual item is used up and the boss rises on the altar; any other item does nothing here. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        if (!ritualItem.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
            return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
        }
        if (level instanceof ServerLevel server) {
            Monster called = boss.get().create(server);
            if (called == null) return ItemInteractionResult.FAIL;
            called.moveTo(pos.getX() + 0.5D, pos.getY() + 1, pos.getZ() + 0.5D, 0.0F, 0.0F);
            called.finalizeSpawn(server, server.getCurrentDifficultyAt(pos), MobSpawnType.TRIGGERED, null);
            if (!server.addFreshEntity(called)) return ItemInteractionResult.FAIL;
            stack.consume(1, player);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }
}
