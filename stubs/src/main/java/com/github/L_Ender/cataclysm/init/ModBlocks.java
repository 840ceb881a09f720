// Stand-in for Cataclysm's block registrations: the blocks and block entity types megacataclysm's dungeons hold.
package com.github.L_Ender.cataclysm.init;

import com.github.L_Ender.cataclysm.blockentities.AltarOfVoid_Block_Entity;
import com.github.L_Ender.cataclysm.blockentities.Boss_Respawn_Spawner_Block_Entity;
import com.github.L_Ender.cataclysm.blocks.Altar_Of_Void_Block;
import com.github.L_Ender.cataclysm.blocks.Boss_Respawner_Block;
import com.github.L_Ender.cataclysm.blocks.Boss_Altar_Block;
import com.github.L_Ender.cataclysm.blocks.Cursed_Tombstone_Block;
import com.github.L_Ender.cataclysm.blocks.Door_Of_Seal_Block;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ModBlocks {
    public static final Altar_Of_Void_Block ALTAR_OF_VOID = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cataclysm", "altar_of_void"),
            new Altar_Of_Void_Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block ALTAR_OF_FIRE = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cataclysm", "altar_of_fire"),
            new Boss_Altar_Block(ResourceLocation.fromNamespaceAndPath("cataclysm", "burning_ashes"), () -> ModEntities.IGNIS,
                    BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block AZURE_SEASTONE_BRICK_STAIRS = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cataclysm", "azure_seastone_brick_stairs"),
            new StairBlock(Blocks.PRISMARINE_BRICKS.defaultBlockState(), BlockBehaviour.Properties.of().strength(3.0F, 9.0F)));
    public static final Block FROSTED_STONE_BRICK_STAIRS = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cataclysm", "frosted_stone_brick_stairs"),
            new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CURSED_TOMBSTONE = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cataclysm", "cursed_tombstone"),
            new Cursed_Tombstone_Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block DOOR_OF_SEAL = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cataclysm", "door_of_seal"),
            new Door_Of_Seal_Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block ALTAR_OF_ABYSS = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cataclysm", "altar_of_abyss"),
            new Boss_Altar_Block(ResourceLocation.fromNamespaceAndPath("cataclysm", "abyssal_sacrifice"),
                    () -> ModEntities.THE_LEVIATHAN, BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final BlockEntityType<AltarOfVoid_Block_Entity> ALTAR_OF_VOID_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("cataclysm", "altar_of_void"),
            new BlockEntityType<>(AltarOfVoid_Block_Entity::new, Set.of(ALTAR_OF_VOID)));
    public static final Boss_Respawner_Block BOSS_RESPAWNER = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cataclysm", "boss_respawner"),
            new Boss_Respawner_Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final BlockEntityType<Boss_Respawn_Spawner_Block_Entity> BOSS_RESPAWNER_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("cataclysm", "boss_respawner"),
            new BlockEntityType<>(Boss_Respawn_Spawner_Block_Entity::new, Set.of(BOSS_RESPAWNER)));

    private ModBlocks() {}
}
