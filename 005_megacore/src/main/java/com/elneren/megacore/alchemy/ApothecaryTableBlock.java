/*
 * Implements a table block that stores 0 to 8 units of water in its block state and brews healing
 * flasks from a fixed recipe list. Using a water bucket on it fills it to 8. An empty-hand use on
 * the server sends the player a payload with the position and water level. `brewFromScreen` takes
 * a recipe id, checks the player's reach and the block, then runs `brew`. `brew` checks the water
 * first, then the ingredients, and only then takes items and water and hands out the flasks,
 * notifies observers and fires a quest trigger. After each brew attempt the payload is sent again
 * with the re-read state.
 */
package com.elneren.megacore.alchemy;

import com.elneren.megacore.alchemy.api.ApothecaryTableObserverRegistry;
import com.elneren.megacore.network.OpenApothecaryPayload;
import com.elneren.megacore.quest.QuestService;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ApothecaryTableBlock extends Block {
    public static final MapCodec<ApothecaryTableBlock> CODEC = simpleCodec(ApothecaryTableBlock::new);
    /**
     * Filling always sets 8, and each brew subtracts the recipe's water, so a full table gives
     * eight "small" brews or four "standard" ones.
     */
    public static final IntegerProperty WATER = IntegerProperty.create("water", 0, 8);
    /**
     * Each recipe is output, output count, water, ingredients, id. For example "small" turns 4
     * bottles and 2 bloodleaf into 4 small flasks for 1 water. The id also names the
     * missing-ingredients message and the quest trigger.
     */
    private static final List<BatchRecipe> RECIPES = List.of(
        new BatchRecipe(
            AlchemyContent.SMALL_HEALING_FLASK, 4, 1,
            List.of(new Ingredient(() -> Items.GLASS_BOTTLE, 4), new Ingredient(AlchemyContent.BLOODLEAF_ITEM, 2)),
            "small"
        ),
        new BatchRecipe(
            AlchemyContent.HEALING_FLASK, 2, 2,
            List.of(new Ingredient(() -> Items.GLASS_BOTTLE, 2), new Ingredient(AlchemyContent.BLOODLEAF_ITEM, 2), new Ingredient(AlchemyContent.ANCIENT_MATTER, 1)),
            "standard"
        )
    );

    public ApothecaryTableBlock(Properties properties) {
        super(properties);
        // A newly placed table starts empty, so it must be filled before any brew.
        registerDefaultState(stateDefinition.any().setValue(WATER, 0));
    }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected ItemInteractionResult useItemOn(
        ItemStack stack,
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        InteractionHand hand,
        BlockHitResult hit
    ) {
        // Any other held item falls through to the default interaction, which reaches
        // `useWithoutItem` and opens the screen.
        if (!stack.is(Items.WATER_BUCKET)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client only reports success for the hand swing; the water change happens on the
        // server alone.
        if (level.isClientSide()) return ItemInteractionResult.SUCCESS;
        // A full table keeps the player's bucket untouched.
        if (state.getValue(WATER) == 8) {
            player.displayClientMessage(Component.translatable("message.megacore.apothecary.water_full"), true);
            return ItemInteractionResult.SUCCESS;
        }
        // Flag 2 sends the new water level to clients.
        level.setBlock(pos, state.setValue(WATER, 8), 2);
        // Creative players keep their water bucket and get no empty one.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
            ItemStack bucket = new ItemStack(Items.BUCKET);
            // A lone bucket is swapped for the empty one in the same hand. From a larger stack,
            // the empty bucket goes to the inventory, or is dropped if the inventory is full.
            if (stack.isEmpty()) player.setItemInHand(hand, bucket);
            else if (!player.getInventory().add(bucket)) player.drop(bucket, false);
        }
        level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1, 1);
        player.displayClientMessage(Component.translatable("message.megacore.apothecary.water_filled"), true);
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client returns success without opening anything; the screen is driven only by the
        // server's payload.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) open(serverPlayer, pos, state);
        return InteractionResult.SUCCESS;
    }

    public static List<BatchRecipe> recipes() {
        return RECIPES;
    }

    public static void open(ServerPlayer player, BlockPos pos, BlockState state) {
        PacketDistributor.sendToPlayer(player, new OpenApothecaryPayload(pos, state.getValue(WATER)));
    }

    public static void brewFromScreen(ServerPlayer player, BlockPos pos, String recipeId) {
        // 64 is 8 blocks squared, measured from the block centre; requests from farther away are
        // silently ignored.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64) return;
        BlockState state = player.level().getBlockState(pos);
        // The block may have been broken or replaced since the screen was opened.
        if (!(state.getBlock() instanceof ApothecaryTableBlock)) return;

        // Unknown ids are ignored; if ids repeated, the first match in the list would win.
        BatchRecipe recipe = RECIPES.stream().filter(candidate -> candidate.id().equals(recipeId)).findFirst().orElse(null);
        if (recipe == null) return;

        brew(player, player.level(), pos, state, recipe);
        // The state is re-read because a successful brew lowered the water. The resent payload
        // carries the current level even after a failed brew.
        BlockState current = player.level().getBlockState(pos);
        if (current.getBlock() instanceof ApothecaryTableBlock) open(player, pos, current);
    }

    private static boolean brew(ServerPlayer player, Level level, BlockPos pos, BlockState state, BatchRecipe recipe) {
        // Water is checked before ingredients, so a player lacking both sees only the water
        // message.
        if (state.getValue(WATER) < recipe.water()) {
            player.displayClientMessage(Component.translatable("message.megacore.apothecary.need_water", recipe.water()), true);
            return false;
        }

        Inventory inventory = player.getInventory();
        // Every ingredient is counted across the whole inventory before anything is removed, so a
        // failed check consumes nothing.
        if (!recipe.hasIngredients(inventory::countItem)) {
            player.displayClientMessage(Component.translatable("message.megacore.apothecary.missing_ingredients." + recipe.translationSuffix()), true);
            return false;
        }

        for (Ingredient ingredient : recipe.ingredients()) remove(inventory, ingredient.item().get(), ingredient.count());
        // With 8 water, a "standard" brew leaves 6.
        level.setBlock(pos, state.setValue(WATER, state.getValue(WATER) - recipe.water()), 2);

        ItemStack output = new ItemStack(recipe.output().get(), recipe.outputCount());
        // The name is taken before `add`, because a fully merged stack is emptied by `add`.
        Component outputName = output.getHoverName();
        if (!inventory.add(output)) player.drop(output, false);

        player.awardStat(Stats.INTERACT_WITH_BREWINGSTAND);
        level.playSound(null, pos, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 1, 1);
        player.displayClientMessage(Component.translatable("message.megacore.apothecary.brewed", recipe.outputCount(), outputName), true);
        ApothecaryTableObserverRegistry.notifySuccessfulBrew(player, pos);
        // For "standard" this fires `megacore:brewed_standard_healing_flask`.
        QuestService.onExternalTrigger(player, ResourceLocation.fromNamespaceAndPath("megacore", "brewed_" + recipe.translationSuffix() + "_healing_flask"));
        return true;
    }

    /**
     * Slots are walked in order, taking from each matching stack until the count is met. For
     * example, needing 2 bloodleaf with stacks of 1 and 5 takes 1 and then 1. The caller has
     * already checked the totals, so `remaining` reaches zero.
     */
    private static void remove(Inventory inventory, Item item, int count) {
        int remaining = count;
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(item)) continue;
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            remaining -= removed;
        }
        inventory.setChanged();
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(WATER); }

    /**
     * The supplier is resolved at each use rather than when the recipe list is built.
     */
    public record Ingredient(Supplier<? extends Item> item, int count) {}

    public record BatchRecipe(
        Supplier<HealingFlaskItem> output,
        int outputCount,
        int water,
        List<Ingredient> ingredients,
        String id
    ) {
        /**
         * Copying makes the ingredient list unmodifiable, so changes to the caller's list do not
         * reach the recipe.
         */
        public BatchRecipe { ingredients = List.copyOf(ingredients); }

        /**
         * `count` gives how many of an item are available. The result is true only if every
         * ingredient meets its count, and true for an empty list.
         */
        public boolean hasIngredients(ToIntFunction<Item> count) {
            return ingredients.stream().allMatch(ingredient -> count.applyAsInt(ingredient.item().get()) >= ingredient.count());
        }

        public String translationSuffix() { return id; }
    }
}
