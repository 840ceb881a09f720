// Stand-in for Block Factory's Bosses' block registrations: the blocks, key item and block entity types this project uses.
package net.unusual.block_factorys_bosses.init;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.unusual.block_factorys_bosses.block.BossSpawnerBlock;
import net.unusual.block_factorys_bosses.block.HugeDoorBlock;
import net.unusual.block_factorys_bosses.block.KrakenSpawnerBlock;
import net.unusual.block_factorys_bosses.block.entity.BossSpawnerBlockEntity;
import net.unusual.block_factorys_bosses.block.entity.HugeDoorBlockEntity;
import net.unusual.block_factorys_bosses.block.entity.KrakenSpawnerBlockEntity;

public final class BossesRiseBlocks {
    public static final BossSpawnerBlock BOSS_SPAWNER = Registry.register(BuiltInRegistries.BLOCK, id("boss_spawner"),
            new BossSpawnerBlock(BlockBehaviour.Properties.of()));
    public static final KrakenSpawnerBlock KRAKEN_SPAWNER = Registry.register(BuiltInRegistries.BLOCK, id("kraken_spawner"),
            new KrakenSpawnerBlock(BlockBehaviour.Properties.of()));
    public static final HugeDoorBlock HUGE_DOOR = Registry.register(BuiltInRegistries.BLOCK, id("huge_door"),
            new HugeDoorBlock(BlockBehaviour.Properties.of()));
    public static final Item HUGE_DOOR_KEY = Registry.register(BuiltInRegistries.ITEM, id("huge_door_key"),
            new Item(new Item.Properties()));
    public static final BlockEntityType<BossSpawnerBlockEntity> BOSS_SPAWNER_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, id("boss_spawner"),
            new BlockEntityType<>(BossSpawnerBlockEntity::new, Set.of(BOSS_SPAWNER)));
    public static final BlockEntityType<KrakenSpawnerBlockEntity> KRAKEN_SPAWNER_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, id("kraken_spawner"),
            new BlockEntityType<>(KrakenSpawnerBlockEntity::new, Set.of(KRAKEN_SPAWNER)));
    public static final BlockEntityType<HugeDoorBlockEntity> HUGE_DOOR_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, id("huge_door"),
            new BlockEntityType<>(HugeDoorBlockEntity::new, Set.of(HUGE_DOOR)));

    private BossesRiseBlocks() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("block_factorys_bosses", path);
    }
}
