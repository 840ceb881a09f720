/*
 * Replaces the crafting table screen with a side book that browses a recipe catalog, shows one
 * item's recipes and asks the server to craft the shown recipe. The catalog comes from JeiBridge
 * and is polled each tick. Search text, tab and page filter it into a paged grid, and selecting an
 * item switches rendering from the grid to a recipe detail view. Leaving a selected page pushes it
 * onto a bounded back trail, and the whole view is saved per world and player on close and read
 * back on first init. Availability is planned locally and refreshed when a slot fingerprint
 * changes, and a craft waits for accept to deliver the server's status.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.client.jei.JeiBridge;
import com.elneren.megacore.client.jei.WorkbenchCatalog;
import com.elneren.megacore.client.jei.WorkbenchRecipe;
import com.elneren.megacore.client.jei.WorkbenchRecipeView;
import com.elneren.megacore.crafting.WorkbenchCrafting;
import com.elneren.megacore.network.WorkbenchCraftPayload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WorkbenchScreen extends SharpContainerScreen<CraftingMenu> {
    private static final ResourceLocation TABLE = ResourceLocation.withDefaultNamespace(
        "textures/gui/container/crafting_table.png");
    private static final ResourceLocation HEART_EMPTY = ResourceLocation.withDefaultNamespace("hud/heart/container");
    private static final ResourceLocation HEART_FULL = ResourceLocation.withDefaultNamespace("hud/heart/full");
    private WorkbenchBookLayout book;
    private WorkbenchCatalog catalog;
    private WorkbenchFavorites favorites;
    private WorkbenchBookState viewStore;
    /**
     * Page loaded from disk but not yet applied; it is held until a catalog exists, because
     * applyPage needs the catalog to look up recipes.
     */
    private WorkbenchBookState.Page restoredPage;
    /**
     * Newest page sits at the tail: goBack pops from there, and select trims from the head beyond
     * 32 entries.
     */
    private final Deque<WorkbenchBookState.Page> backTrail = new ArrayDeque<>();
    private List<ItemStack> all = List.of();
    private List<ItemStack> filtered = List.of();
    private List<WorkbenchRecipe> recipes = List.of();
    private ItemStack selected = ItemStack.EMPTY;
    private ItemStack hoveredBookItem = ItemStack.EMPTY;
    /**
     * Index of the ingredient under the cursor in the detail view, or -1; render resets it every
     * frame.
     */
    private int hoveredIngredient = -1;
    private String query = "";
    private int tab;
    private int page;
    /**
     * May hold any int; recipe() and move reduce it with floorMod against the recipe count.
     */
    private int recipeIndex;
    private int detailScroll;
    private int detailHeight;
    private int tick;
    private int signature;
    /**
     * True from sending a craft payload until accept receives the reply; it blocks craft and
     * disables the create button.
     */
    private boolean pending;
    private WorkbenchCrafting.Status reply;
    private WorkbenchCrafting.Plan plan;
    /**
     * Lazily built map from result item to the ready crafting results, used only by the craftable
     * tab; null marks it stale and makes refilter rebuild it.
     */
    private Map<Item, List<ItemStack>> craftable;
    private EditBox search;
    private Button previous;
    private Button next;
    private Button create;
    private Button back;
    private Button favorite;
    private final List<Button> tabs = new ArrayList<>();

    public WorkbenchScreen(CraftingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        titleLabelX = 28;
    }

    @Override
    protected void init() {
        super.init();
        book = WorkbenchBookLayout.create(width, height);
        leftPos = book.workbenchX();
        topPos = book.workbenchY();
        // Only the first init loads the stores and saved view; later init calls rebuild widgets
        // but keep the state already held in fields.
        if (favorites == null) {
            // World identity is the absolute normalized save path in singleplayer, the server
            // address in multiplayer, else the literal remote, so each world gets its own files.
            String world = minecraft.getSingleplayerServer() != null
                ? minecraft.getSingleplayerServer().getWorldPath(LevelResource.ROOT)
                    .toAbsolutePath().normalize().toString()
                : minecraft.getCurrentServer() != null ? minecraft.getCurrentServer().ip : "remote";
            // nameUUIDFromBytes gives a stable name-based UUID, so the same world string always
            // maps to the same file name with no path characters in it.
            String key = UUID.nameUUIDFromBytes(world.getBytes(StandardCharsets.UTF_8)).toString();
            Path directory = FMLPaths.CONFIGDIR.get().resolve("megacore/workbench-favorites");
            String playerKey = key + "-" + minecraft.player.getUUID();
            favorites = new WorkbenchFavorites(
                directory.resolve(playerKey + ".json"), minecraft.level.registryAccess());
            viewStore = new WorkbenchBookState(
                directory.resolve(playerKey + ".view.json"), minecraft.level.registryAccess());
            WorkbenchBookState.View saved = viewStore.load();
            query = saved.query();
            tab = saved.tab();
            page = saved.catalogPage();
            restoredPage = saved.current();
            backTrail.addAll(saved.back());
            // The saved item is shown at once; refreshCatalog later checks it against the catalog
            // through applyPage.
            selected = restoredPage.item().copy();
        }
        search = addRenderableWidget(new EditBox(
            font, book.x() + 8, book.y() + 25, book.bookWidth() - 16, 18, text("search")));
        search.setMaxLength(128);
        search.setHint(text("search"));
        search.setValue(query);
        // Any edit returns to the first page and drops the selection and back trail before
        // filtering again.
        search.setResponder(value -> {
            query = value;
            page = 0;
            clearSelection();
            refilter();
        });
        tabs.clear();
        // Tabs split the usable width 18/44/rest with a 24 pixel floor on the first: usable 184
        // gives 33, 80 and 71, summing to 184.
        int usable = book.bookWidth() - 16;
        int[] sizes = {
            Math.max(24, usable * 18 / 100),
            usable * 44 / 100,
            usable - Math.max(24, usable * 18 / 100) - usable * 44 / 100
        };
        int x = book.x() + 8;
        // Each button captures its own index in target; clicking resets page and selection, and
        // updateControls disables the button of the active tab.
        for (int i = 0; i < 3; i++) {
            int target = i;
            Button button = control(x, book.y() + 47, sizes[i] - 1,
                text("tab." + i), b -> {
                tab = target;
                page = 0;
                clearSelection();
                refilter();
                updateControls();
            });
            tabs.add(button);
            x += sizes[i];
        }
        back = control(book.x() + 8, book.y() + 70, 20, Component.literal("‹"), b -> goBack());
        back.setTooltip(Tooltip.create(text("back")));
        favorite = addRenderableWidget(new FavoriteButton(book.x() + book.bookWidth() - 30, book.y() + 68));
        previous = control(book.x() + 8, book.footerY(), 20, Component.literal("‹"), b -> move(-1));
        next = control(book.x() + book.bookWidth() - 28, book.footerY(), 20, Component.literal("›"), b -> move(1));
        create = control(book.x() + 32, book.footerY(), book.bookWidth() - 64, text("create"), b -> craft());
        // Order matters: the catalog may apply the restored page, which sets recipes before
        // refreshPlan and updateControls read them.
        refreshCatalog();
        refreshPlan();
        updateControls();
    }

    private Button control(int x, int y, int w, Component label, Button.OnPress action) {
        // Widths under 16 are raised to 16, and the label doubles as tooltip so text truncated by
        // drawFit stays readable.
        Button b = addRenderableWidget(new BookButton(x, y, Math.max(16, w), 18, label, action));
        b.setTooltip(Tooltip.create(label));
        return b;
    }

    private void refreshCatalog() {
        // Compared by identity, so work happens only when the bridge hands out a different catalog
        // object, including a change from or to null.
        WorkbenchCatalog current = JeiBridge.workbench();
        if (catalog == current) return;
        catalog = current;
        // A new catalog invalidates the craftable cache and reapplies the restored or current
        // page, which drops the selection if the new catalog has no recipes for it.
        craftable = null;
        all = current == null ? List.of() : current.items();
        if (current != null) {
            applyPage(restoredPage != null ? restoredPage : capturePage());
            // Cleared after use so removed saves the live page rather than the stale restored one.
            restoredPage = null;
        }
        refilter();
    }

    private void clearSelection() {
        selected = ItemStack.EMPTY;
        recipes = List.of();
        recipeIndex = 0;
        detailScroll = 0;
        reply = null;
        plan = null;
        restoredPage = null;
        backTrail.clear();
        hoveredBookItem = ItemStack.EMPTY;
    }

    private WorkbenchBookState.Page capturePage() {
        // The recipe is stored by crafting id, or an empty string when it has none, plus the
        // scroll offset, so it can be found again after the recipe list is rebuilt.
        WorkbenchRecipe current = recipe();
        return new WorkbenchBookState.Page(selected,
            current != null && current.crafting() != null ? current.crafting().id().toString() : "",
            detailScroll);
    }

    private void applyPage(WorkbenchBookState.Page saved) {
        selected = saved.item().copy();
        recipes = !selected.isEmpty() && catalog != null ? catalog.recipes(selected) : List.of();
        // With a catalog present an item without recipes is dropped; with none the item stays and
        // drawRecipe shows it with no recipe.
        if (catalog != null && recipes.isEmpty()) selected = ItemStack.EMPTY;
        // The saved page picks its index by matching its stored id against the rebuilt list's ids,
        // where recipes without a crafting entry map to null.
        recipeIndex = saved.recipeIndex(recipes.stream()
            .map(r -> r.crafting() != null ? r.crafting().id() : null).toList());
        detailScroll = saved.scroll();
        reply = null;
        hoveredBookItem = ItemStack.EMPTY;
        refreshPlan();
    }

    private void goBack() {
        // An empty trail means the detail page was opened from the grid, so back returns to the
        // grid.
        if (backTrail.isEmpty()) {
            clearSelection();
        } else {
            applyPage(backTrail.removeLast());
        }
        updateControls();
    }

    private void select(ItemStack item) {
        // Reselecting the same item and components keeps the current recipe index and scroll; an
        // item with no recipes is ignored and leaves the screen unchanged.
        if (ItemStack.isSameItemSameComponents(selected, item)) {
            return;
        }
        List<WorkbenchRecipe> nextRecipes = catalog == null ? List.of() : catalog.recipes(item);
        if (nextRecipes.isEmpty()) {
            return;
        }
        // The page being left is pushed only if something was selected; the trail is capped at 32,
        // dropping the oldest entries first.
        if (!selected.isEmpty()) {
            backTrail.addLast(capturePage());
            while (backTrail.size() > 32) {
                backTrail.removeFirst();
            }
        }
        selected = item.copy();
        recipes = nextRecipes;
        recipeIndex = 0;
        detailScroll = 0;
        reply = null;
        refreshPlan();
        updateControls();
    }

    @Override
    public void removed() {
        if (viewStore != null) {
            // If the restored page was never applied because no catalog arrived, it is saved
            // instead of the empty live page so it survives another opening.
            viewStore.save(new WorkbenchBookState.View(query, tab, page,
                restoredPage != null ? restoredPage : capturePage(), new ArrayList<>(backTrail)));
        }
        super.removed();
    }

    private WorkbenchRecipe recipe() {
        // floorMod keeps negative indexes in range: index -1 with 3 recipes picks recipe 2.
        return recipes.isEmpty() ? null : recipes.get(Math.floorMod(recipeIndex, recipes.size()));
    }

    private void move(int amount) {
        if (selected.isEmpty()) {
            // In the grid the page is clamped to the last page: 45 items at 20 per page give
            // (45-1)/20 = 2, an empty list gives 0. In detail mode the arrows cycle recipes and
            // reset scroll and reply instead.
            page = Math.clamp(page + amount, 0, Math.max(0, (filtered.size() - 1) / book.perPage()));
        } else if (!recipes.isEmpty()) {
            recipeIndex = Math.floorMod(recipeIndex + amount, recipes.size());
            detailScroll = 0;
            reply = null;
            refreshPlan();
        }
        updateControls();
    }

    private void refilter() {
        // Built once per invalidation by planning every crafting recipe against the player
        // inventory and the grid; only ready plans are kept, keyed by result item with full result
        // stacks so components can be compared.
        if (tab == 1 && craftable == null && minecraft != null && minecraft.level != null) {
            craftable = new HashMap<>();
            List<ItemStack> inventory = WorkbenchCrafting.inventory(minecraft.player.getInventory());
            List<ItemStack> grid = WorkbenchCrafting.grid(menu);
            for (RecipeHolder<CraftingRecipe> holder : minecraft.level.getRecipeManager()
                    .getAllRecipesFor(RecipeType.CRAFTING)) {
                WorkbenchCrafting.Plan availability = WorkbenchCrafting.plan(
                    holder.value(), inventory, grid, minecraft.level);
                if (availability.ready()) {
                    craftable.computeIfAbsent(availability.result().getItem(), ignored -> new ArrayList<>())
                        .add(availability.result());
                }
            }
        }
        filtered = all.stream().filter(item -> {
            // The favorites tab keeps favorites only, and the craftable tab needs a ready result
            // with the same item and components; the query is then matched against hover name,
            // registry id and, for armor, a translated category word.
            if (tab == 2 && !favorites.contains(item)) return false;
            // While craftable is still null, as before a level exists, the craftable tab shows
            // nothing.
            if (tab == 1 && (craftable == null || craftable.getOrDefault(item.getItem(), List.of()).stream()
                    .noneMatch(output -> ItemStack.isSameItemSameComponents(output, item)))) return false;
            String id = BuiltInRegistries.ITEM.getKey(item.getItem()).toString();
            String category = item.getItem() instanceof ArmorItem ? text("search.armor").getString() : "";
            return WorkbenchRecipeDisplay.matchesSearch(query, item.getHoverName().getString(), id, category);
        }).toList();
        if (book != null) {
            // A shorter list can leave the page past the end, so it is pulled back to the last
            // valid page.
            page = Math.min(page, Math.max(0, (filtered.size() - 1) / book.perPage()));
        }
        // Skipped when called before the widgets exist.
        if (create != null) updateControls();
    }

    private void refreshPlan() {
        WorkbenchRecipe recipe = recipe();
        // Plan is null when no recipe is shown or the recipe has no crafting entry; drawRecipe
        // reports the latter as another station.
        plan = recipe == null || recipe.crafting() == null ? null
            : WorkbenchCrafting.plan(recipe.crafting().value(),
                WorkbenchCrafting.inventory(minecraft.player.getInventory()),
                WorkbenchCrafting.grid(menu), minecraft.level);
    }

    private void updateControls() {
        // create is assigned last in init, so a null create means the widgets are not built yet.
        if (create == null) return;
        boolean detail = !selected.isEmpty();
        for (int i = 0; i < tabs.size(); i++) tabs.get(i).active = tab != i;
        Button back = this.back;
        favorite.visible = detail;
        back.visible = detail;
        favorite.active = favorites.readable();
        favorite.setTooltip(Tooltip.create(
            text(favorites.contains(selected) ? "unfavorite" : "favorite")));
        create.visible = detail;
        // Crafting also needs an empty cursor stack; drawRecipe reports that case with its own
        // status text.
        create.active = !pending && plan != null && plan.ready() && menu.getCarried().isEmpty();
        // Arrows page the grid in catalog mode but cycle recipes in detail mode, where they do
        // something only with more than one recipe.
        previous.active = detail ? recipes.size() > 1 : page > 0;
        next.active = detail ? recipes.size() > 1
            : (page + 1) * book.perPage() < filtered.size();
    }

    private void craft() {
        WorkbenchRecipe recipe = recipe();
        // Checked again here because the button's active flag is only refreshed when
        // updateControls runs.
        if (pending || recipe == null || recipe.crafting() == null || plan == null || !plan.ready()) return;
        pending = true;
        reply = null;
        PacketDistributor.sendToServer(new WorkbenchCraftPayload(
            menu.containerId, menu.getStateId(), recipe.crafting().id()));
        updateControls();
    }

    /**
     * Receives the server's craft result; it is shown as the reply until the next selection or
     * recipe change, and craftable and plan are recomputed because a craft can change the
     * inventory.
     */
    public void accept(WorkbenchCrafting.Status status) {
        pending = false;
        reply = status;
        craftable = null;
        refreshPlan();
        if (tab == 1) refilter();
        updateControls();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (book == null) return;
        refreshCatalog();
        // The catalog is polled every tick, but the costlier availability check runs only on every
        // fifth tick.
        if (++tick % 5 != 0) return;
        // Cheap fingerprint of the menu contents; availability is recomputed only when it changes.
        int current = menu.getStateId();
        // Each slot adds its item-and-components hash plus its count, folded with a factor of 31
        // onto the menu state id.
        for (Slot slot : menu.slots) current = 31 * current
            + ItemStack.hashItemAndComponents(slot.getItem()) + slot.getItem().getCount();
        // On a change the craftable cache and plan are rebuilt, and the grid is refiltered if the
        // craftable tab is showing.
        if (current != signature) {
            signature = current;
            craftable = null;
            refreshPlan();
            if (tab == 1) refilter();
        }
        updateControls();
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mx, int my) {
        // The vanilla table texture is drawn at the layout's position; the book panel is three
        // nested fills forming border and face.
        g.blit(TABLE, leftPos, topPos, 0, 0, imageWidth, imageHeight);
        int x = book.x();
        int y = book.y();
        int w = book.bookWidth();
        int h = book.bookHeight();
        g.fill(x, y, x + w, y + h, 0xFF373737);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFFFFFFF);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, 0xFFC6C6C6);
        drawFit(g, text("title"), x + 8, y + 9, w - 16, 0xFF303030);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        super.render(g, mx, my, partialTick);
        // Hover state is cleared every frame and refilled by drawCatalog or drawRecipe, so
        // tooltips and clicks use this frame's layout.
        hoveredBookItem = ItemStack.EMPTY;
        hoveredIngredient = -1;
        if (selected.isEmpty()) drawCatalog(g, mx, my);
        else drawRecipe(g, mx, my);
        renderTooltip(g, mx, my);
        if (!hoveredBookItem.isEmpty()) {
            ArrayList<Component> tooltip =
                new ArrayList<>(getTooltipFromItem(minecraft, hoveredBookItem));
            // The extra line appears only when the cursor is over an ingredient index the plan
            // covers: green if supplied, red if missing.
            if (plan != null && hoveredIngredient >= 0
                    && hoveredIngredient < plan.supplied().length) {
                tooltip.add(text(plan.supplied()[hoveredIngredient] ? "ingredient_ready" : "ingredient_missing")
                    .copy().withStyle(plan.supplied()[hoveredIngredient]
                        ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
            g.renderTooltip(font, tooltip, Optional.empty(), mx, my);
        }
    }

    private void drawCatalog(GuiGraphics g, int mx, int my) {
        g.fill(book.x() + 7, book.y() + 68, book.x() + book.bookWidth() - 7,
            book.footerY() - 4, 0xFF373737);
        // Scissor clips item cells to the grid panel so partly visible rows don't spill into the
        // footer.
        g.enableScissor(book.x() + 7, book.y() + 68, book.x() + book.bookWidth() - 7, book.footerY() - 4);
        int start = page * book.perPage();
        for (int i = 0; i < book.perPage() && start + i < filtered.size(); i++) {
            ItemStack stack = filtered.get(start + i);
            // Cells are 20 pixels wide on a 22 pixel pitch; cell i sits at column i % columns and
            // row i / columns.
            int x = book.gridX() + i % book.columns() * 22;
            int y = book.gridY() + i / book.columns() * 22;
            boolean hover = mx >= x && mx < x + 20 && my >= y && my < y + 20;
            g.fill(x, y, x + 20, y + 20, hover ? 0xFFBCBCBC : 0xFF777777);
            g.renderItem(stack, x + 2, y + 2);
            if (favorites.contains(stack)) {
                g.blitSprite(HEART_EMPTY, x + 11, y, 9, 9);
                g.blitSprite(HEART_FULL, x + 11, y, 9, 9);
            }
            if (hover) hoveredBookItem = stack;
        }
        if (filtered.isEmpty()) {
            // An empty grid explains itself: no catalog yet, unreadable favorites, no favorites,
            // or no match.
            Component message = catalog == null ? text("loading")
                : tab == 2 ? text(favorites.readable() ? "empty_favorites" : "favorites_error") : text("empty");
            g.drawWordWrap(font, message, book.gridX() + 2, book.gridY() + 6, book.bookWidth() - 22, 0xFFEAEAEA);
        }
        g.disableScissor();
        // Page count is rounded up: 45 items at 20 per page give (45 + 19) / 20 = 3, and an empty
        // list still shows 1 / 1.
        String counter = page + 1 + " / " + Math.max(1,
            (filtered.size() + book.perPage() - 1) / book.perPage());
        g.drawString(font, counter, book.x() + (book.bookWidth() - font.width(counter)) / 2,
            book.footerY() + 5, 0xFF343434, false);
    }

    private void drawRecipe(GuiGraphics g, int mx, int my) {
        drawFit(g, selected.getHoverName(), book.x() + 32, book.y() + 74, book.bookWidth() - 66, 0xFF303030);
        WorkbenchRecipe recipe = recipe();
        drawFit(g, recipe == null ? text("no_recipe") : recipe.station(),
            book.x() + 8, book.y() + 94, book.bookWidth() - 50, 0xFF404040);
        if (!recipes.isEmpty()) {
            g.drawString(font, recipeIndex + 1 + "/" + recipes.size(),
                book.x() + book.bookWidth() - 40, book.y() + 94, 0xFF404040, false);
        }
        int x = book.x() + 8;
        // Content is shifted up by detailScroll and clipped to the detail area.
        int y = book.detailTop() - detailScroll;
        g.enableScissor(x, book.detailTop(), book.x() + book.bookWidth() - 8, book.detailBottom());
        if (recipe != null) {
            WorkbenchRecipeView view = recipe.view();
            // Wide views are scaled down to the book width minus 20: width 200 in a 180 book gives
            // scale 160/200 = 0.8, centered 10 pixels in.
            float scale = Math.min(1F, (book.bookWidth() - 20F) / Math.max(1, view.width()));
            int px = book.x() + (book.bookWidth() - (int) (view.width() * scale)) / 2;
            // Mouse coordinates are mapped into the view's unscaled space so its hit tests match
            // the drawn position.
            int localX = (int) ((mx - px) / scale);
            int localY = (int) ((my - y) / scale);
            g.pose().pushPose();
            g.pose().translate(px, y, 0F);
            g.pose().scale(scale, scale, 1F);
            view.draw(g, localX, localY);
            if (plan != null) {
                view.drawAvailability(g, plan.supplied());
            }
            g.pose().popPose();
            // Hover is taken only inside the visible strip, so items scrolled out of the clip
            // can't be hovered.
            if (my >= book.detailTop() && my < book.detailBottom()) {
                hoveredBookItem = view.itemAt(localX, localY);
                hoveredIngredient = view.ingredientAt(localX, localY);
            }
            // This height sets the scroll limit here and in mouseScrolled; the fallback text uses
            // a fixed 48.
            detailHeight = (int) (view.height() * scale) + 4;
        } else {
            g.drawWordWrap(font, text("no_recipe_detail"), x, y, book.bookWidth() - 16, 0xFF404040);
            detailHeight = 48;
        }
        g.disableScissor();
        int maxScroll = Math.max(0, detailHeight - (book.detailBottom() - book.detailTop()));
        // Scroll is clamped after drawing because only then is the content height known.
        detailScroll = Math.clamp(detailScroll, 0, maxScroll);
        if (maxScroll > 0) {
            int travel = book.detailBottom() - book.detailTop() - 12;
            // Thumb position scales scroll onto the track: area 100 high, content 250, maxScroll
            // 150, travel 88; scroll 75 puts it 44 pixels down. The long cast keeps the product
            // from overflowing.
            int pos = book.detailTop() + (int) ((long) detailScroll * travel / maxScroll);
            g.fill(book.x() + book.bookWidth() - 6, pos, book.x() + book.bookWidth() - 3, pos + 12, 0xFF585858);
        }
        // Status priority: waiting for a reply, then the server's reply, then no recipe, then a
        // non-crafting station, then an item held on the cursor, then the plan's own status.
        Component status = pending ? text("pending")
            : reply != null ? text("status." + reply.name().toLowerCase(Locale.ROOT))
            : recipe == null ? text("no_recipe")
            : plan == null ? text("other_station")
            : !menu.getCarried().isEmpty() ? text("empty_cursor")
            : text("status." + plan.status().name().toLowerCase(Locale.ROOT));
        drawFit(g, status, book.x() + 8, book.footerY() - 13, book.bookWidth() - 16, 0xFF333333);
        create.setTooltip(Tooltip.create(status));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (book.contains(mx, my)) {
            if (button == 0 && menu.getCarried().isEmpty()) {
                // Left clicks with an empty cursor in the grid area are consumed even on blank
                // cells; the index is page * perPage + row * columns + col, so page 1, 20 per
                // page, 5 columns, row 2, col 3 gives 33.
                if (selected.isEmpty() && my >= book.gridY() && my < book.footerY() - 4
                        && mx >= book.gridX()) {
                    int col = (int) (mx - book.gridX()) / 22;
                    int row = (int) (my - book.gridY()) / 22;
                    int index = page * book.perPage() + row * book.columns() + col;
                    if (col < book.columns() && row < book.rows() && index < filtered.size()) {
                        search.setFocused(false);
                        select(filtered.get(index));
                    }
                    return true;
                }
                // In detail mode clicking an item in the recipe view opens it, pushing the current
                // page onto the back trail.
                if (!hoveredBookItem.isEmpty() && my >= book.detailTop()
                        && my < book.detailBottom()) {
                    search.setFocused(false);
                    select(hoveredBookItem);
                    return true;
                }
            }
            return super.mouseClicked(mx, my, button);
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    protected boolean hasClickedOutside(double mx, double my, int guiLeft, int guiTop, int button) {
        // Clicks over the book are not counted as outside, so the base class doesn't treat them as
        // clicks off the table.
        return !book.contains(mx, my) && super.hasClickedOutside(mx, my, guiLeft, guiTop, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        if (book.contains(mx, my)) {
            // Wheel up pages back in the grid, or scrolls the detail up by 24 pixels, clamped to
            // the last measured detail height.
            if (selected.isEmpty()) move(vertical > 0 ? -1 : 1);
            else detailScroll = Math.clamp(detailScroll + (vertical > 0 ? -24 : 24), 0,
                Math.max(0, detailHeight - (book.detailBottom() - book.detailTop())));
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // While the search box has focus it takes the keys: 256 only drops focus, 257 opens the
        // first match, and other keys are swallowed whenever the box can take input so screen
        // shortcuts don't fire.
        if (search.isFocused()) {
            if (key == 256) {
                search.setFocused(false);
                return true;
            }
            if (key == 257 && !filtered.isEmpty()) {
                select(filtered.getFirst());
                search.setFocused(false);
                return true;
            }
            return search.keyPressed(key, scan, modifiers) || search.canConsumeInput();
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        return search.isFocused() ? search.charTyped(character, modifiers)
            : super.charTyped(character, modifiers);
    }

    private void drawFit(GuiGraphics g, Component text, int x, int y, int width, int color) {
        String value = text.getString();
        if (font.width(value) > width) {
            // Text too wide is cut with room left for the ellipsis; a width smaller than the
            // ellipsis leaves only the ellipsis.
            value = font.plainSubstrByWidth(value, Math.max(0, width - font.width("…"))) + "…";
        }
        g.drawString(font, value, x, y, color, false);
    }

    private static Component text(String key) {
        // Every label lives under one translation prefix.
        return Component.translatable("screen.megacore.workbench." + key);
    }

    private final class FavoriteButton extends BookButton {
        FavoriteButton(int x, int y) {
            super(x, y, 23, 20, text("favorite"), b -> {
                // toggle reports failure by returning false, and the screen then shows the
                // unavailable status as its reply.
                if (favorites.toggle(selected)) {
                    if (tab == 2) refilter();
                    updateControls();
                } else {
                    reply = WorkbenchCrafting.Status.UNAVAILABLE;
                }
            });
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
            // The heart outline is always drawn, the fill only for a favorite, and a translucent
            // overlay marks hover or focus.
            g.blitSprite(HEART_EMPTY, getX() + 2, getY() + 1, 18, 18);
            if (favorites.contains(selected)) {
                g.blitSprite(HEART_FULL, getX() + 2, getY() + 1, 18, 18);
            }
            if (isHoveredOrFocused()) {
                g.fill(getX(), getY(), getX() + width, getY() + height, 0x30FFFFFF);
            }
        }
    }

    private class BookButton extends Button {
        BookButton(int x, int y, int w, int h, Component label, OnPress action) {
            super(x, y, w, h, label, action, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
            // Inactive buttons get a grey face and a dimmer label; hover or focus gets a tinted
            // face.
            int color = !active ? 0xFF999999 : isHoveredOrFocused() ? 0xFFD9E4D2 : 0xFFB8B8B8;
            g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF555555);
            g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, color);
            drawFit(g, getMessage(), getX() + 3, getY() + 5, width - 6,
                active ? 0xFF222222 : 0xFF555555);
        }
    }
}
