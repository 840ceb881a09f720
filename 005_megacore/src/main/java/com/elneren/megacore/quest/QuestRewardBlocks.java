/*
 * Registers one block under the "megacore" namespace: the sealed reward chest placeholder that
 * stands where a quest reward chest will later appear. The deferred register only takes effect
 * after register is called with the mod event bus, and SEALED_REWARD_CHEST can be resolved with
 * get() only after registration has run.
 */
package com.elneren.megacore.quest;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class QuestRewardBlocks {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("megacore");

    /**
     * Hardness -1 makes the seal unbreakable by players, and the very high resistance keeps
     * explosions from removing it. It drops nothing, and pistons cannot move it, so only code can
     * swap it out.
     */
    public static final DeferredBlock<SealedRewardChestBlock> SEALED_REWARD_CHEST = BLOCKS.registerBlock(
            "sealed_reward_chest",
            SealedRewardChestBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(-1.0f, 3_600_000.0f)
                    .sound(SoundType.CHAIN)
                    .lightLevel(state -> 8)
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK)
    );

    private QuestRewardBlocks() {
    }

    /**
     * This must be called once during mod construction, or SEALED_REWARD_CHEST.get() fails
     * wherever the service places or checks a seal.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
