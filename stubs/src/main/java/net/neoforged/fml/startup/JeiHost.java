// Stand-in for JEI's start on the client: once the player is in a world it gives each @JeiPlugin its runtime
// (every registered item as an ingredient, the world's crafting recipes as the crafting category), and takes it
// back when the player leaves. JEI's registration hooks are not stood in, and nothing draws, so no recipe layout is made.
package net.neoforged.fml.startup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientSupplier;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IIngredientVisibility;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * A JEI runtime limited to item stacks and the crafting category, unlike JEI, which lists every
 * registered ingredient type and recipe category; each start builds a fresh instance over the item
 * registry, while plugins are made only once across starts.
 */
public final class JeiHost implements IJeiRuntime, IIngredientManager, IIngredientVisibility, IRecipeManager, IJeiHelpers,
        IFocusFactory, IRecipesGui {
    private static final List<IModPlugin> plugins = new ArrayList<>();
    private static JeiHost runtime;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private final IRecipeCategory<RecipeHolder<CraftingRecipe>> crafting = new IRecipeCategory<>() {
        @Override
        public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
            return RecipeTypes.CRAFTING;
        }

        @Override
        public Component getTitle() {
            return Component.translatable("block.minecraft.crafting_table");
        }
    };

    private JeiHost() {
        for (var item : BuiltInRegistries.ITEM) if (item != Items.AIR) ingredients.add(new ItemStack(item));
    }

    /** The runtime JEI shows on the client now (what its item list and recipe screens hold), or null outside a world. */
    public static IJeiRuntime runtime() {
        return runtime;
    }

    /** The player is in a world: each plugin (made once) gets a fresh runtime. */
    static void start(List<String> pluginClasses) {
        if (plugins.isEmpty()) {
            for (String name : pluginClasses) {
                try {
                    plugins.add((IModPlugin) Class.forName(name).getConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot make JEI plugin " + name, e);
                }
            }
        }
        runtime = new JeiHost();
        for (IModPlugin plugin : plugins) plugin.onRuntimeAvailable(runtime);
    }

    /** The player left the world. */
    static void stop() {
        if (runtime == null) return;
        runtime = null;
        for (IModPlugin plugin : plugins) plugin.onRuntimeUnavailable();
    }

    // ---- the runtime ----

    @Override
    public IRecipeManager getRecipeManager() {
        return this;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return this;
    }

    @Override
    public IIngredientVisibility getIngredientVisibility() {
        return this;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return this;
    }

    // ---- ingredients ----

    @Override
    public Collection<ItemStack> getAllItemStacks() {
        return List.copyOf(ingredients);
    }

    @Override
    public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> removed) {
        // Removals of any other ingredient type are ignored in this stub, whereas JEI removes
        // ingredients of every registered type.
        if (type != VanillaTypes.ITEM_STACK) return; // only item stacks are listed
        for (V stack : removed) ingredients.removeIf(listed -> ItemStack.isSameItemSameComponents(listed, (ItemStack) stack));
    }

    @Override
    public <V> boolean isIngredientVisible(IIngredientType<V> type, V ingredient) {
        // Any ingredient that is not an item stack reads as hidden here; JEI answers for every
        // registered ingredient type.
        return type == VanillaTypes.ITEM_STACK && ingredients.stream()
                .anyMatch(listed -> ItemStack.isSameItemSameComponents(listed, (ItemStack) ingredient));
    }

    // ---- recipes: the crafting category only ----

    @Override
    @SuppressWarnings("unchecked")
    public <T> IRecipeCategory<T> getRecipeCategory(RecipeType<T> type) {
        return type == RecipeTypes.CRAFTING ? (IRecipeCategory<T>) crafting : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> type) {
        // A recipe type other than crafting gives an empty lookup in this stub, unlike JEI, which
        // looks up the recipes of every registered type; with no client level the lookup is empty
        // too.
        List<RecipeHolder<CraftingRecipe>> all = type != RecipeTypes.CRAFTING || Minecraft.getInstance().level == null ? List.of()
                : Minecraft.getInstance().level.getRecipeManager().getAllRecipesFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING);
        return (IRecipeLookup<R>) lookup(all, List.of());
    }

    /** The recipes that hold every focus: an output focus is the recipe's result, an input focus one of its ingredients. */
    private IRecipeLookup<RecipeHolder<CraftingRecipe>> lookup(List<RecipeHolder<CraftingRecipe>> all, List<IFocus<?>> focuses) {
        return new IRecipeLookup<>() {
            @Override
            public IRecipeLookup<RecipeHolder<CraftingRecipe>> limitFocus(Collection<? extends IFocus<?>> more) {
                List<IFocus<?>> limited = new ArrayList<>(focuses);
                limited.addAll(more);
                return lookup(all, limited);
            }

            @Override
            public Stream<RecipeHolder<CraftingRecipe>> get() {
                return all.stream().filter(recipe -> focuses.stream().allMatch(focus -> holds(recipe, focus)));
            }
        };
    }

    private static boolean holds(RecipeHolder<CraftingRecipe> recipe, IFocus<?> focus) {
        Optional<ItemStack> stack = focus.getTypedValue().getIngredient(VanillaTypes.ITEM_STACK);
        if (stack.isEmpty()) return false;
        return switch (focus.getRole()) {
            case OUTPUT -> ItemStack.isSameItem(recipe.value().getResultItem(null), stack.get());
            case INPUT -> recipe.value().getIngredients().stream().anyMatch(ingredient -> ingredient.test(stack.get()));
            // A catalyst focus matches no recipe in this stub, while JEI matches the recipes of
            // the categories that list that catalyst.
            default -> false;
        };
    }

    @Override
    public <T> IIngredientSupplier getRecipeIngredients(IRecipeCategory<T> category, T recipe) {
        CraftingRecipe crafting = ((RecipeHolder<?>) recipe).value() instanceof CraftingRecipe value ? value : null;
        return role -> {
            List<ITypedIngredient<?>> out = new ArrayList<>();
            if (crafting == null) return out;
            if (role == RecipeIngredientRole.OUTPUT) out.add(typed(crafting.getResultItem(null)));
            if (role == RecipeIngredientRole.INPUT) {
                for (Ingredient ingredient : crafting.getIngredients()) for (ItemStack stack : ingredient.getItems()) out.add(typed(stack));
            }
            return out;
        };
    }

    @Override
    public <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> category, T recipe, IFocusGroup focusGroup) {
        return Optional.empty(); // a layout is a drawing, and nothing draws here
    }

    @Override
    public Optional<RecipeType<?>> getRecipeType(ResourceLocation uid) {
        return uid.equals(RecipeTypes.CRAFTING.getUid()) ? Optional.of(RecipeTypes.CRAFTING) : Optional.empty();
    }

    // ---- foci and the recipe screen ----

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {
        ITypedIngredient<V> value = typed(type, ingredient);
        return new IFocus<>() {
            @Override
            public ITypedIngredient<V> getTypedValue() {
                return value;
            }

            @Override
            public RecipeIngredientRole getRole() {
                return role;
            }
        };
    }

    @Override
    public IFocusGroup createFocusGroup(Collection<? extends IFocus<?>> focuses) {
        List<IFocus<?>> all = List.copyOf(focuses);
        return new IFocusGroup() {
            @Override
            public boolean isEmpty() {
                return all.isEmpty();
            }

            @Override
            public List<IFocus<?>> getAllFocuses() {
                return all;
            }
        };
    }

    @Override
    public IFocusGroup getEmptyFocusGroup() {
        return createFocusGroup(List.of());
    }

    @Override
    public <V> void show(IFocus<V> focus) {
        // JEI's recipe screen is a drawing, and nothing draws here
    }

    private static ITypedIngredient<ItemStack> typed(ItemStack stack) {
        return typed(VanillaTypes.ITEM_STACK, stack);
    }

    private static <V> ITypedIngredient<V> typed(IIngredientType<V> type, V ingredient) {
        return new ITypedIngredient<>() {
            @Override
            public V getIngredient() {
                return ingredient;
            }

            @Override
            public IIngredientType<V> getType() {
                return type;
            }
        };
    }
}
