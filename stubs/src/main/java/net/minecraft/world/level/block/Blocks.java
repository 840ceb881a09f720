// Stand-in for Minecraft's Blocks: the vanilla blocks this project names, registered under minecraft ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of().replaceable().noCollission().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block WATER = register("water", new LiquidBlock(net.minecraft.world.level.material.Fluids.WATER,
            BlockBehaviour.Properties.of().replaceable().noCollission().strength(100.0F)));
    public static final Block LAVA = register("lava", new LiquidBlock(net.minecraft.world.level.material.Fluids.LAVA,
            BlockBehaviour.Properties.of().replaceable().noCollission().strength(100.0F)));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(BlockBehaviour.Properties.of().strength(3.5F)));
    public static final Block BLAST_FURNACE = register("blast_furnace", new BlastFurnaceBlock(BlockBehaviour.Properties.of().strength(3.5F)));
    public static final Block SMOKER = register("smoker", new SmokerBlock(BlockBehaviour.Properties.of().strength(3.5F)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block BEE_NEST = register("bee_nest", new Block(BlockBehaviour.Properties.of().strength(0.3F)));
    public static final Block CACTUS = register("cactus", new Block(BlockBehaviour.Properties.of().strength(0.4F)));
    public static final Block CAMPFIRE = register("campfire", new Block(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(BlockBehaviour.Properties.of().noCollission().strength(-1.0F)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(BlockBehaviour.Properties.of().strength(0.65F)));
    public static final Block GRAVEL = register("gravel", new Block(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new Block(BlockBehaviour.Properties.of().strength(3.0F).noOcclusion()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(BlockBehaviour.Properties.of().strength(0.25F).noCollission()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(BlockBehaviour.Properties.of().strength(0.2F)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));

    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final Block TUFF = register("tuff", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE = register("deepslate", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(3.0F, 6.0F)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(BlockBehaviour.Properties.of().strength(3.5F, 6.0F)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(BlockBehaviour.Properties.of().strength(3.5F, 6.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block SPRUCE_SLAB = register("spruce_slab", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block SPRUCE_DOOR = register("spruce_door", new DoorBlock(BlockBehaviour.Properties.of().strength(3.0F).noOcclusion()));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(BlockBehaviour.Properties.of().strength(5.0F).noOcclusion().requiresCorrectToolForDrops()));
    public static final Block HAY_BLOCK = register("hay_block", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block BROWN_CARPET = register("brown_carpet", new Block(BlockBehaviour.Properties.of().strength(0.1F)));
    public static final Block GREEN_CARPET = register("green_carpet", new Block(BlockBehaviour.Properties.of().strength(0.1F)));
    public static final Block RED_WOOL = register("red_wool", new Block(BlockBehaviour.Properties.of().strength(0.8F)));
    public static final Block BARREL = register("barrel", new Block(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block ANVIL = register("anvil", new Block(BlockBehaviour.Properties.of().strength(5.0F, 1200.0F).requiresCorrectToolForDrops()));
    public static final Block CAULDRON = register("cauldron", new Block(BlockBehaviour.Properties.of().strength(2.0F).requiresCorrectToolForDrops()));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new Block(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block LECTERN = register("lectern", new Block(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block BOOKSHELF = register("bookshelf", new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block POTTED_FERN = register("potted_fern", new Block(BlockBehaviour.Properties.of().instabreak().noOcclusion()));
    public static final Block IRON_BARS = register("iron_bars", new CrossCollisionBlock(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).noOcclusion().requiresCorrectToolForDrops()));
    public static final Block LANTERN = register("lantern", new LanternBlock(BlockBehaviour.Properties.of().strength(3.5F).noOcclusion().lightLevel(state -> 15)));
    public static final Block LADDER = register("ladder", new LadderBlock(BlockBehaviour.Properties.of().strength(0.4F).noOcclusion()));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(state -> 14)));
    public static final Block VINE = register("vine", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().strength(0.2F)));
    public static final Block FIRE = register("fire", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak().lightLevel(state -> 15)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak().lightLevel(state -> 10)));
    public static final Block OAK_LOG = register("oak_log", new Block(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block JIGSAW = register("jigsaw", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new EnchantingTableBlock(BlockBehaviour.Properties.of().strength(5.0F, 1200.0F)));
    public static final Block FLETCHING_TABLE = register("fletching_table", new Block(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block FARMLAND = register("farmland", new Block(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(BlockBehaviour.Properties.of().strength(0.1F)));
    public static final Block MUD = register("mud", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)));

    public static final Block BLACKSTONE = register("blackstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BRICKS = register("bricks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", new Block(BlockBehaviour.Properties.of().strength(3.5F, 6.0F)));
    public static final Block CLAY = register("clay", new Block(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block COBBLED_DEEPSLATE_WALL = register("cobbled_deepslate_wall", new Block(BlockBehaviour.Properties.of().strength(3.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block COBWEB = register("cobweb", new Block(BlockBehaviour.Properties.of().noCollission().strength(4.0F)));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(BlockBehaviour.Properties.of().strength(3.5F, 6.0F)));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(BlockBehaviour.Properties.of().strength(3.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", new Block(BlockBehaviour.Properties.of().strength(3.0F, 9.0F)));
    public static final Block ICE = register("ice", new Block(BlockBehaviour.Properties.of().strength(0.5F).noOcclusion()));
    public static final Block LODESTONE = register("lodestone", new Block(BlockBehaviour.Properties.of().strength(3.5F)));
    public static final Block MUD_BRICKS = register("mud_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 3.0F)));
    public static final Block NETHER_BRICKS = register("nether_bricks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block OAK_FENCE = register("oak_fence", new CrossCollisionBlock(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block PACKED_MUD = register("packed_mud", new Block(BlockBehaviour.Properties.of().strength(1.0F, 3.0F)));
    public static final Block PRISMARINE = register("prismarine", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block RED_SAND = register("red_sand", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(BlockBehaviour.Properties.of().strength(0.8F)));
    public static final Block SAND = register("sand", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block SANDSTONE = register("sandstone", new Block(BlockBehaviour.Properties.of().strength(0.8F)));
    public static final Block SNOW = register("snow", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().strength(0.1F)));
    public static final Block SOUL_LANTERN = register("soul_lantern", new LanternBlock(BlockBehaviour.Properties.of().strength(3.5F).noOcclusion().lightLevel(state -> 10)));
    public static final Block SPRUCE_FENCE = register("spruce_fence", new CrossCollisionBlock(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block STONE_SLAB = register("stone_slab", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block TERRACOTTA = register("terracotta", new Block(BlockBehaviour.Properties.of().strength(1.25F, 4.2F)));
    public static final Block TORCH = register("torch", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(state -> 14)));
    public static final Block TUFF_BRICKS = register("tuff_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
