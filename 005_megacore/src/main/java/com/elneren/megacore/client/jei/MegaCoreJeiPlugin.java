/*
 * Connects MegaCore to JEI as a plugin: it keeps JEI's overlay off the Workbench screen, and once
 * JEI's runtime is available it stores that runtime, publishes a WorkbenchCatalog to JeiBridge and
 * hides some item stacks from JEI's ingredient list. JeiBridge looks up isRuntimeAvailable,
 * showRecipes, showUses and recipeView by name through reflection, so their names and parameter
 * types must stay as they are. All four read the static runtime, which is non-null only between
 * onRuntimeAvailable and onRuntimeUnavailable, and they return false or null without it. Quest
 * journal views are cached in PREVIEWS, and both runtime callbacks clear that cache.
 */
package com.elneren.megacore.client.jei;

import com.elneren.megacore.client.RpgInventoryScreen;
import com.elneren.megacore.client.WorkbenchRecipeDisplay;
import com.elneren.megacore.client.WorkbenchScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

@JeiPlugin
public final class MegaCoreJeiPlugin implements IModPlugin {
    /**
     * Keeps the recipe object a view was built from, so a later lookup can check by identity that
     * the recipe has not been replaced.
     */
    private record Preview(Object recipe, JournalRecipeView view) {
    }

    /**
     * Keys have the form "<recipe type uid>/<recipe id>"; entries live until the runtime changes
     * or a replaced recipe overwrites them.
     */
    private static final Map<String, Preview> PREVIEWS = new HashMap<>();
    private static final ResourceLocation PLUGIN_ID = ResourceLocation.fromNamespaceAndPath(
            "megacore",
            "quest_journal"
    );
    /**
     * Each static method copies this into a local once, so its null check and its later use see
     * the same runtime.
     */
    @Nullable
    private static IJeiRuntime runtime;

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_ID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // The Workbench reports its whole screen as occupied, keeping JEI's overlay off it.
        registration.addGuiContainerHandler(WorkbenchScreen.class, new IGuiContainerHandler<>() {
            @Override
            public java.util.List<Rect2i> getGuiExtraAreas(WorkbenchScreen container) {
                // One rectangle from the origin spanning the screen's full width and height.
                return List.of(new Rect2i(0, 0, container.width, container.height));
            }
        });
        // The RPG inventory reports no extra areas.
        registration.addGuiContainerHandler(RpgInventoryScreen.class, new IGuiContainerHandler<>() {
            @Override
            public java.util.List<Rect2i> getGuiExtraAreas(RpgInventoryScreen container) {
                return List.of();
            }
        });
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // Views cached against the previous runtime are dropped.
        PREVIEWS.clear();
        // The cache is cleared before the new runtime is stored, so no view built on the old
        // runtime is handed out with the new one.
        runtime = jeiRuntime;
        // The catalog captures this callback's jeiRuntime rather than the static field, and a new
        // catalog replaces the old one on every runtime change.
        JeiBridge.setWorkbench(new WorkbenchCatalog() {
            private java.util.List<net.minecraft.world.item.ItemStack> items;

            @Override
            public java.util.List<net.minecraft.world.item.ItemStack> items() {
                // The list is built on the first call and then reused for the life of this
                // catalog.
                if (items != null) return items;
                mezz.jei.api.recipe.IRecipeManager manager = jeiRuntime.getRecipeManager();
                mezz.jei.api.recipe.RecipeType<net.minecraft.world.item.crafting.RecipeHolder<
                        net.minecraft.world.item.crafting.CraftingRecipe>> type =
                        mezz.jei.api.constants.RecipeTypes.CRAFTING;
                mezz.jei.api.recipe.category.IRecipeCategory<net.minecraft.world.item.crafting.RecipeHolder<
                        net.minecraft.world.item.crafting.CraftingRecipe>> category =
                        manager.getRecipeCategory(type);
                // Flattens the output item stacks of every crafting recipe JEI knows about.
                java.util.List<net.minecraft.world.item.ItemStack> outputs = manager.createRecipeLookup(type)
                        .get()
                        .flatMap(r -> manager.getRecipeIngredients(category, r)
                                .getIngredients(mezz.jei.api.recipe.RecipeIngredientRole.OUTPUT)
                                .stream())
                        .flatMap(i -> i.getIngredient(mezz.jei.api.constants.VanillaTypes.ITEM_STACK).stream())
                        .toList();
                // Every ingredient item stack JEI reports as visible, each copied with a count of
                // 1.
                java.util.List<net.minecraft.world.item.ItemStack> catalog = jeiRuntime.getIngredientManager()
                        .getAllItemStacks().stream()
                        .filter(stack -> jeiRuntime.getIngredientVisibility()
                                .isIngredientVisible(mezz.jei.api.constants.VanillaTypes.ITEM_STACK, stack))
                        .map(stack -> stack.copyWithCount(1))
                        .toList();
                items = WorkbenchRecipeDisplay.craftingItems(catalog, outputs);
                return items;
            }

            @Override
            public java.util.List<WorkbenchRecipe> recipes(net.minecraft.world.item.ItemStack output) {
                // Not cached: each call queries JEI again for the given output.
                return workbenchRecipes(jeiRuntime, output);
            }
        });
        // Stacks that ShieldRules marks as disabled are removed from JEI's list; the empty check
        // skips the call when none match.
        java.util.List<net.minecraft.world.item.ItemStack> disabledShields = jeiRuntime
                .getIngredientManager()
                .getAllItemStacks()
                .stream()
                .filter(com.elneren.megacore.trophy.ShieldRules::isDisabledItem)
                .toList();
        if (!disabledShields.isEmpty()) {
            jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(
                    mezz.jei.api.constants.VanillaTypes.ITEM_STACK,
                    disabledShields
            );
        }
        // Removes every enhancement stone except the whetstone.
        java.util.List<net.minecraft.world.item.ItemStack> legacyStones = jeiRuntime
                .getIngredientManager()
                .getAllItemStacks()
                .stream()
                .filter(stack -> stack.getItem()
                        instanceof com.elneren.megacore.enhancement.EnhancementStoneItem
                        && !stack.is(com.elneren.megacore.enhancement.EnhancementItems.WHETSTONE.get()))
                .toList();
        if (!legacyStones.isEmpty()) {
            jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(
                    mezz.jei.api.constants.VanillaTypes.ITEM_STACK,
                    legacyStones
            );
        }
        // The enchanting table item is removed on every runtime start, without an empty check.
        jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(
                mezz.jei.api.constants.VanillaTypes.ITEM_STACK,
                java.util.List.of(new net.minecraft.world.item.ItemStack(
                        com.elneren.megacore.enchanting.EnchantmentContent.TABLE_ITEM.get()
                ))
        );
    }

    @Override
    public void onRuntimeUnavailable() {
        // Clearing the catalog makes JeiBridge.workbench() return null while JEI is down.
        JeiBridge.setWorkbench(null);
        PREVIEWS.clear();
        runtime = null;
    }

    public static boolean isRuntimeAvailable() {
        return runtime != null;
    }

    /**
     * Looks up crafting recipes that have the given stack as an output. For each one it builds a
     * JEI layout at the origin and maps its input slots to the recipe's ingredient list. It then
     * wraps these in a WorkbenchRecipeView, skipping any recipe JEI cannot lay out.
     */
    private static java.util.List<WorkbenchRecipe> workbenchRecipes(
            IJeiRuntime current,
            net.minecraft.world.item.ItemStack output
    ) {
        IFocus<net.minecraft.world.item.ItemStack> focus = current.getJeiHelpers()
                .getFocusFactory()
                .createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, output);
        ArrayList<WorkbenchRecipe> results = new ArrayList<>();
        mezz.jei.api.recipe.IRecipeManager manager = current.getRecipeManager();
        mezz.jei.api.recipe.RecipeType<net.minecraft.world.item.crafting.RecipeHolder<
                net.minecraft.world.item.crafting.CraftingRecipe>> type = RecipeTypes.CRAFTING;
        mezz.jei.api.recipe.category.IRecipeCategory<net.minecraft.world.item.crafting.RecipeHolder<
                net.minecraft.world.item.crafting.CraftingRecipe>> category = manager.getRecipeCategory(type);
        IFocusGroup focuses = current.getJeiHelpers().getFocusFactory().createFocusGroup(List.of(focus));
        manager.createRecipeLookup(type).limitFocus(List.of(focus)).get().forEach(recipe -> {
            IRecipeLayoutDrawable<net.minecraft.world.item.crafting.RecipeHolder<
                    net.minecraft.world.item.crafting.CraftingRecipe>> layout =
                    manager.createRecipeLayoutDrawable(category, recipe, focuses).orElse(null);
            if (layout == null) return;
            // At the origin, slot rectangles and mouse lookups are in layout-local coordinates.
            layout.setPosition(0, 0);
            java.util.List<mezz.jei.api.gui.ingredient.IRecipeSlotView> slots = layout.getRecipeSlotsView()
                    .getSlotViews(RecipeIngredientRole.INPUT);
            // Entry i is the recipe ingredient index for input slot i; indexes outside the
            // supplied range are skipped when drawn.
            int[] ingredientIndexes = com.elneren.megacore.client.WorkbenchRecipeDisplay.ingredientIndexes(
                    recipe.value().getIngredients(),
                    slots.stream().map(slot -> slot.getItemStacks().toList()).toList()
            );
            WorkbenchRecipeView view = new WorkbenchRecipeView() {
                @Override public int width() { return layout.getRect().getWidth(); }
                @Override public int height() { return layout.getRect().getHeight(); }
                @Override public void draw(net.minecraft.client.gui.GuiGraphics g, int x, int y) {
                    layout.drawRecipe(g, x, y);
                }
                @Override public net.minecraft.world.item.ItemStack itemAt(int x, int y) {
                    return layout.getItemStackUnderMouse(x, y).orElse(net.minecraft.world.item.ItemStack.EMPTY);
                }
                // supplied is indexed by ingredient, not by slot. With slot indexes {0, -1, 1} and
                // supplied {true, false}, slot 0 gets the supplied fill, slot 1 is skipped and
                // slot 2 gets the other fill.
                @Override public void drawAvailability(net.minecraft.client.gui.GuiGraphics g, boolean[] supplied) {
                    for (int i = 0; i < slots.size(); i++) {
                        int ingredient = ingredientIndexes[i];
                        if (ingredient >= 0 && ingredient < supplied.length
                                && slots.get(i) instanceof IRecipeSlotDrawable slot) {
                            var rect = slot.getRect();
                            g.fill(
                                    rect.getX(),
                                    rect.getY(),
                                    rect.getX() + rect.getWidth(),
                                    rect.getY() + rect.getHeight(),
                                    supplied[ingredient] ? 0xFF91B17F : 0xFFC18C88
                            );
                            // The displayed item is drawn again over the fill so it stays visible.
                            slot.getDisplayedItemStack().ifPresent(item -> {
                                g.renderItem(item, rect.getX(), rect.getY());
                                g.renderItemDecorations(Minecraft.getInstance().font, item, rect.getX(), rect.getY());
                            });
                        }
                    }
                }
                // Compares the hovered slot by reference with the input slots; returns -1 when no
                // input slot is under the cursor.
                @Override public int ingredientAt(int x, int y) {
                    IRecipeSlotDrawable hovered = layout.getRecipeSlotUnderMouse(x, y).orElse(null);
                    for (int i = 0; i < slots.size(); i++) {
                        if (slots.get(i) == hovered) return ingredientIndexes[i];
                    }
                    return -1;
                }
            };
            // The category title becomes the station label, and the recipe holder is kept for
            // crafting.
            results.add(new WorkbenchRecipe(category.getTitle(), view, recipe));
        });
        // The returned list cannot be modified.
        return List.copyOf(results);
    }

    public static boolean showRecipes(net.minecraft.world.item.ItemStack stack) {
        // The OUTPUT focus lists recipes that produce the stack; showUses uses INPUT to list
        // recipes that consume it.
        return show(stack, RecipeIngredientRole.OUTPUT);
    }

    public static boolean showUses(net.minecraft.world.item.ItemStack stack) {
        return show(stack, RecipeIngredientRole.INPUT);
    }

    /**
     * Resolves a recipe the game itself serves, by category id and recipe id.
     * The view is cached against the recipe instance, so the same reference across
     * calls reuses its view and a replaced recipe gets a fresh view.
     * Returns {@code null} until JEI's runtime and a client level both exist.
     */
    public static JournalRecipeView recipeView(String category, String recipe) {
        IJeiRuntime current = runtime;
        if (current == null) return null;
        // An unknown category id gives an empty Optional and so null.
        return current.getRecipeManager().getRecipeType(ResourceLocation.parse(category))
                .map(type -> recipeView(current, type, ResourceLocation.parse(recipe)))
                .orElse(null);
    }

    private static <T> JournalRecipeView recipeView(
            IJeiRuntime current,
            mezz.jei.api.recipe.RecipeType<T> type,
            ResourceLocation id
    ) {
        mezz.jei.api.recipe.IRecipeManager manager = current.getRecipeManager();
        mezz.jei.api.recipe.category.IRecipeCategory<T> category = manager.getRecipeCategory(type);
        if (category == null) return null;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        net.minecraft.world.item.crafting.RecipeHolder<?> holder = level.getRecipeManager().byKey(id).orElse(null);
        if (holder == null) return null;
        // Some JEI recipe types use the RecipeHolder itself as their recipe class and others the
        // recipe inside it, so the holder is tried first.
        Object value = type.getRecipeClass().isInstance(holder) ? holder : holder.value();
        if (!type.getRecipeClass().isInstance(value)) return null;
        T recipe = type.getRecipeClass().cast(value);
        // For example, type uid a:b and recipe id c:d give the key "a:b/c:d".
        String cacheKey = type.getUid() + "/" + id;
        Preview cached = PREVIEWS.get(cacheKey);
        // A reload that yields a new recipe instance fails this identity check, so the view is
        // rebuilt and the entry overwritten.
        if (cached != null && cached.recipe() == value) return cached.view();
        IRecipeLayoutDrawable<T> layout = manager.createRecipeLayoutDrawable(
                category,
                recipe,
                current.getJeiHelpers().getFocusFactory().getEmptyFocusGroup()
        ).orElse(null);
        // A failed layout is not cached, so the next call tries again.
        if (layout == null) return null;
        layout.setPosition(0, 0);
        JournalRecipeView view = new JournalRecipeView() {
            @Override public int width() { return layout.getRect().getWidth(); }

            @Override public int height() { return layout.getRect().getHeight(); }

            @Override public void draw(net.minecraft.client.gui.GuiGraphics graphics, int x, int y) {
                layout.drawRecipe(graphics, x, y);
            }

            @Override
            public net.minecraft.world.item.ItemStack itemAt(int mouseX, int mouseY) {
                return layout.getItemStackUnderMouse(mouseX, mouseY)
                        .orElse(net.minecraft.world.item.ItemStack.EMPTY);
            }
        };
        PREVIEWS.put(cacheKey, new Preview(value, view));
        return view;
    }

    private static boolean show(net.minecraft.world.item.ItemStack stack, RecipeIngredientRole role) {
        IJeiRuntime currentRuntime = runtime;
        // An empty stack opens nothing and returns false.
        if (currentRuntime == null || stack.isEmpty()) return false;
        IFocus<net.minecraft.world.item.ItemStack> focus = currentRuntime.getJeiHelpers()
                .getFocusFactory()
                .createFocus(role, VanillaTypes.ITEM_STACK, stack.copy());
        currentRuntime.getRecipesGui().show(focus);
        return true;
    }
}
