// Stand-in for Minecraft's Block: the state definition, default state, item link and drop helpers.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.annotation.Nullable;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int COLLIDER = 512;
    public static final int VISUAL = 8;
    /** Filled by BlockItem: the item that places each block. */
    public static final Map<Block, Item> BY_BLOCK_ITEM = new IdentityHashMap<>();
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        // This codec stores nothing: each decode builds a new block with default properties, while
        // the game's codec reads and writes the block's properties.
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    public void playerDestroy(Level level, net.minecraft.world.entity.player.Player player, BlockPos pos, BlockState state,
            @Nullable BlockEntity blockEntity, ItemStack tool) {
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    private static final java.util.List<BlockState> STATE_IDS = new java.util.ArrayList<>();

    /** A stable numeric id of the state (its index in the order states were first asked for). */
    public static synchronized int getId(@Nullable BlockState state) {
        if (state == null) return 0;
        // Ids follow the order states are first asked for, unlike the game's fixed state registry,
        // so they change with call order; the first state asked for also gets 0, the same id that
        // null gives.
        int id = STATE_IDS.indexOf(state);
        if (id < 0) {
            STATE_IDS.add(state);
            id = STATE_IDS.size() - 1;
        }
        return id;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    @Override
    public Item asItem() { return BY_BLOCK_ITEM.getOrDefault(this, Items.AIR); }

    public String getDescriptionId() {
        return "block." + BuiltInRegistries.BLOCK.getKey(this).toString().replace(':', '.');
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    /** A block drops a roll of its loot table, <namespace>:blocks/<path>, unless it has none. */
    public static List<ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos,
            @Nullable BlockEntity blockEntity) {
        Block block = state.getBlock();
        if (!block.hasLootTable()) return List.of();
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        // This stub reads blocks/<path> from the registry name and rolls it with no loot context,
        // while the game takes the table that the block's properties name and passes origin, tool
        // and state.
        return level.getServer().reloadableRegistries().getLootTable(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.LOOT_TABLE, id.withPrefix("blocks/"))).getRandomItems(level.random);
    }

    /** The drops for a given breaker and tool; the tables read here have no tool conditions, so the same as above. */
    public static List<ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos,
            @Nullable BlockEntity blockEntity, @Nullable net.minecraft.world.entity.Entity breaker, ItemStack tool) {
        return getDrops(state, level, pos, blockEntity);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        dropResources(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    /** The drops become item entities that NeoForge's BlockDropsEvent may change or cancel before they enter the level. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
            @Nullable net.minecraft.world.entity.Entity breaker, ItemStack tool) {
        if (!(level instanceof net.minecraft.server.level.ServerLevel server)) return;
        List<ItemEntity> drops = new java.util.ArrayList<>();
        for (ItemStack stack : getDrops(state, server, pos, blockEntity, breaker, tool)) {
            if (!stack.isEmpty()) drops.add(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockDropsEvent(
                server, pos, state, blockEntity, drops, breaker, tool)).isCanceled()) drops.forEach(level::addFreshEntity);
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // There is no doTileDrops game rule check and no random offset: the game scatters the item
        // around the center and skips it when that rule is off.
        if (level.isClientSide || stack.isEmpty()) return;
        ItemEntity entity = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        level.addFreshEntity(entity);
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
