// Stand-in for Minecraft's BlockBehaviour: block properties, the overridable block behaviour, and the state base that calls it.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    public Properties properties() { return properties; }

    /** Whether breaking drops a roll of the block's loot table (false after noLootTable). */
    protected boolean hasLootTable() { return properties.hasLootTable; }

    protected abstract MapCodec<? extends Block> codec();

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected boolean isRandomlyTicking(BlockState state) { return properties.isRandomlyTicking; }

    /** A player starts hitting the block; plain blocks do nothing. */
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
    }

    /**
     * The share of the block a player breaks per tick: none for unbreakable blocks, else the player's dig speed
     * (1, tools are not modelled) over the hardness, over 30 when the block drops without a tool, else 100.
     */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness == -1.0F) return 0.0F;
        if (hardness == 0.0F) return 1.0F;
        return 1.0F / hardness / (state.requiresCorrectToolForDrops() ? 100.0F : 30.0F);
    }

    /** Runs while an entity stands inside this block's space. */
    protected void entityInside(BlockState state, Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
    }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        boolean replaceable;
        boolean isAir;
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.STONE;
        PushReaction pushReaction = PushReaction.NORMAL;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        boolean hasLootTable = true;

        private Properties() {
        }

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            // The air flag is not copied, so a copy of an air block is not air; Minecraft's
            // ofFullCopy copies it.
            Properties src = block.properties, p = new Properties();
            p.mapColor = src.mapColor;
            p.hasCollision = src.hasCollision;
            p.canOcclude = src.canOcclude;
            p.requiresCorrectToolForDrops = src.requiresCorrectToolForDrops;
            p.isRandomlyTicking = src.isRandomlyTicking;
            p.replaceable = src.replaceable;
            p.destroyTime = src.destroyTime;
            p.explosionResistance = src.explosionResistance;
            p.soundType = src.soundType;
            p.pushReaction = src.pushReaction;
            p.lightEmission = src.lightEmission;
            return p;
        }

        public Properties mapColor(MapColor color) { this.mapColor = color; return this; }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties instabreak() { return strength(0.0F); }

        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }

        public Properties noOcclusion() { this.canOcclude = false; return this; }

        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }

        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }

        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }

        public Properties replaceable() { this.replaceable = true; return this; }

        public Properties air() { this.isAir = true; return this; }

        /** The block drops nothing when broken. */
        public Properties noLootTable() { this.hasLootTable = false; return this; }

        public Properties pushReaction(PushReaction reaction) { this.pushReaction = reaction; return this; }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) { this.lightEmission = lightEmission; return this; }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }

        public boolean is(Block block) { return owner == block; }

        /** True when this block is the holder's (a registry entry such as a DeferredBlock). */
        public boolean is(net.minecraft.core.Holder<Block> holder) { return holder.isBound() && owner == holder.value(); }

        public boolean is(net.minecraft.tags.TagKey<Block> tag) {
            return net.minecraft.tags.TagContents.contains(tag, net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(owner));
        }

        public boolean isAir() { return owner.properties.isAir; }

        /** A full opaque block: anything that is not air and has collision. */
        public boolean isSolidRender(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
            // Shape and occlusion are ignored, so a slab or a glass block counts here; Minecraft
            // tests for a full occluding shape.
            return !isAir() && owner.properties.hasCollision;
        }

        /** A liquid block holds its fluid's source; every other block holds none. */
        public net.minecraft.world.level.material.FluidState getFluidState() {
            // The liquid's level and waterlogging are ignored: a flowing liquid still reports its
            // source, and a waterlogged block reports no fluid, unlike Minecraft, where each block
            // gives the fluid state of its own properties.
            return owner instanceof net.minecraft.world.level.block.LiquidBlock liquid ? liquid.getFluid().defaultFluidState()
                    : net.minecraft.world.level.material.Fluids.EMPTY.defaultFluidState();
        }

        /** Solid enough to stop movement: has collision and is not replaceable. */
        public boolean blocksMotion() { return owner.hasCollision && !owner.properties.replaceable && !isAir(); }

        /** Solid ground: a block that blocks motion. */
        public boolean isSolid() { return blocksMotion(); }

        public boolean canBeReplaced() { return owner.properties.replaceable || isAir(); }

        public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }

        public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }

        /** Turns the state's direction values (and a horizontal axis by a quarter turn). */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public BlockState rotate(net.minecraft.world.level.block.Rotation rotation) {
            // Minecraft's default rotate returns the state unchanged and leaves turning to each
            // block; here every Direction value is turned, and a horizontal axis swaps X and Z on
            // a quarter turn, in each case only when the property allows the new value.
            BlockState state = asState();
            for (net.minecraft.world.level.block.state.properties.Property property : getProperties()) {
                Object value = state.getValue(property);
                Object turned = value;
                if (value instanceof Direction direction) {
                    turned = rotation.rotate(direction);
                } else if (value instanceof Direction.Axis axis && axis.isHorizontal()
                        && (rotation == net.minecraft.world.level.block.Rotation.CLOCKWISE_90
                        || rotation == net.minecraft.world.level.block.Rotation.COUNTERCLOCKWISE_90)) {
                    turned = axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
                }
                if (turned != value && property.getPossibleValues().contains(turned)) {
                    state = state.setValue(property, (Comparable) turned);
                }
            }
            return state;
        }

        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties.mapColor; }

        public boolean canOcclude() { return owner.properties.canOcclude; }

        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(asState(), level, pos, context); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        /** True when the block's shape fully covers the given face. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            // Each box is tested alone, so a face covered only by several boxes together does not
            // count; Minecraft tests the face of the combined shape.
            for (net.minecraft.world.phys.AABB box : getShape(level, pos).toAabbs()) {
                boolean covers = switch (face.getAxis()) {
                    case X -> box.minY <= 0 && box.maxY >= 1 && box.minZ <= 0 && box.maxZ >= 1 && (face == Direction.EAST ? box.maxX >= 1 : box.minX <= 0);
                    case Y -> box.minX <= 0 && box.maxX >= 1 && box.minZ <= 0 && box.maxZ >= 1 && (face == Direction.UP ? box.maxY >= 1 : box.minY <= 0);
                    case Z -> box.minX <= 0 && box.maxX >= 1 && box.minY <= 0 && box.maxY >= 1 && (face == Direction.SOUTH ? box.maxZ >= 1 : box.minZ <= 0);
                };
                if (covers) return true;
            }
            return false;
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }

        public void entityInside(Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) { owner.entityInside(asState(), level, pos, entity); }

        public void attack(Level level, BlockPos pos, Player player) { owner.attack(asState(), level, pos, player); }

        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(asState(), player, level, pos); }

        /** Conducts redstone: a full solid block. */
        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return isSolidRender(level, pos); }

        public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return owner.updateShape(asState(), direction, neighborState, level, pos, neighborPos);
        }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove(asState(), level, pos, newState, movedByPiston);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }

        public boolean isRandomlyTicking() { return owner.isRandomlyTicking(asState()); }
    }
}
