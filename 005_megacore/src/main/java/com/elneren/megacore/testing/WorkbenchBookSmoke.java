/*
 * A smoke test, switched on by a JVM system property, that drives workbench crafting, copper armor
 * crafting and equipping, the copper equipment stat midpoints and the shared copper tutorial quest
 * against a fake player once the server has started. Each scenario runs inside scenario(), so a
 * throw is recorded and the next scenario still runs. Each assertion goes through check(), which
 * counts it and keeps a failure label. A crafted-event listener counts events for the fake player,
 * and scenarios compare that counter before and after a craft. After all scenarios a PASS or FAIL
 * summary is logged and the server is halted, so one server run is one test pass.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.combat.ArmorAttributeMath;
import com.elneren.megacore.combat.ArmorItemStats;
import com.elneren.megacore.combat.CombatAttributes;
import com.elneren.megacore.crafting.WorkbenchCrafting;
import com.elneren.megacore.equipment.CopperEquipment;
import com.elneren.megacore.equipment.CopperEquipmentTutorial;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.PartyQuestData;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.FastColor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * All state is static and shared by every scenario, so labels, check totals and the crafted-event
 * counter build up across the whole run.
 */
public final class WorkbenchBookSmoke {
    /**
     * Fixed profile id for the fake player; crafted() filters events on it, so other players never
     * change craftedEvents.
     */
    private static final UUID ACTOR = UUID.fromString("bbc92525-0000-4000-8000-000000000025");
    /**
     * Labels of failed checks and thrown scenarios, printed in the final summary.
     */
    private static final List<String> failures = new ArrayList<>();
    /**
     * Crafting table position used by menu(); the player is placed two blocks south of it so the
     * workbench is in reach.
     */
    private static final BlockPos POS = new BlockPos(0, 250, 0);
    private static int checks;
    private static int craftedEvents;

    public static void register() {
        // Boolean.getBoolean reads a JVM system property and gives false when it is absent, so
        // without the flag neither listener is registered and the test never runs.
        if (!Boolean.getBoolean("megacore.workbenchBookSmoke")) return;
        NeoForge.EVENT_BUS.addListener(WorkbenchBookSmoke::started);
        NeoForge.EVENT_BUS.addListener(WorkbenchBookSmoke::crafted);
    }

    /**
     * Only the before/after difference matters; scenarios read craftedEvents first and expect
     * exactly one more after a successful craft.
     */
    private static void crafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity().getUUID().equals(ACTOR)) craftedEvents++;
    }

    /**
     * Every call counts, passed or failed, so the summary's checks value is the total number of
     * assertions evaluated.
     */
    private static void check(boolean ok, String label) {
        checks++;
        if (!ok) {
            failures.add(label);
            MegaCore.LOGGER.error("WORKBENCH_BOOK_SMOKE FAIL {}", label);
        }
    }

    /**
     * Catching Throwable also covers assertion errors, missing recipes from orElseThrow and failed
     * casts; checks already made in the scenario stay counted.
     */
    private static void scenario(String label, Runnable action) {
        try {
            action.run();
        } catch (Throwable error) {
            failures.add(label + ": " + error);
            MegaCore.LOGGER.error("WORKBENCH_BOOK_SMOKE ERROR " + label, error);
        }
    }

    /**
     * Resets the player to a known state (empty inventory, survival, fixed position), places a
     * real crafting table, and opens a menu with container id 25, the id that the craft calls
     * pass; a call with 26 tests the mismatch case.
     */
    private static CraftingMenu menu(ServerPlayer player) {
        player.getInventory().clearContent();
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        player.setPos(0.5, 250.0, 2.5);
        player.serverLevel().setBlockAndUpdate(POS, Blocks.CRAFTING_TABLE.defaultBlockState());
        CraftingMenu menu = new CraftingMenu(25, player.getInventory(), ContainerLevelAccess.create(player.level(), POS));
        // Set as the open menu so that crafting code which checks the player's current container
        // finds this menu.
        player.containerMenu = menu;
        return menu;
    }

    /**
     * Throws NoSuchElementException for an unknown id and ClassCastException if the recipe is not
     * a crafting recipe; scenario() records either one. The holder is rebuilt only to give it the
     * CraftingRecipe type.
     */
    private static RecipeHolder<CraftingRecipe> recipe(ServerPlayer player, String id) {
        RecipeHolder<?> holder = player.server.getRecipeManager().byKey(ResourceLocation.parse(id)).orElseThrow();
        return new RecipeHolder<>(holder.id(), (CraftingRecipe) holder.value());
    }

    /**
     * Sums only the main inventory list, not armor or offhand slots, so an equipped piece counts
     * as zero here, which the save/load check for armor relies on.
     */
    private static int count(ServerPlayer player, Item item) {
        int count = 0;
        for (ItemStack stack : player.getInventory().items) if (stack.is(item)) count += stack.getCount();
        return count;
    }

    private static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        FakePlayer player = FakePlayerFactory.get(server.overworld(), new GameProfile(ACTOR, "WorkbenchSmoke"));

        scenario("single craft and replay", () -> {
            CraftingMenu menu = menu(player);
            RecipeHolder<CraftingRecipe> holder = recipe(player, "minecraft:stick");
            player.getInventory().setItem(0, new ItemStack(Items.OAK_PLANKS, 8));
            // The state id is taken once before crafting and reused, so the second call replays an
            // old state and must be refused as STALE.
            int state = menu.getStateId();
            int events = craftedEvents;
            check(WorkbenchCrafting.craft(player, 25, state, holder) == WorkbenchCrafting.Status.CREATED, "native result pickup succeeds");
            // The stick recipe takes 2 planks and gives 4 sticks, so 8 planks become 6 after
            // exactly one execution.
            check(count(player, Items.STICK) == 4 && count(player, Items.OAK_PLANKS) == 6, "one click produces one recipe execution");
            check(craftedEvents == events + 1, "native crafted event emitted exactly once");
            check(WorkbenchCrafting.craft(player, 25, state, holder) == WorkbenchCrafting.Status.STALE, "replayed state rejected");
            check(count(player, Items.STICK) == 4 && count(player, Items.OAK_PLANKS) == 6, "replay has no second debit or output");
            // Round trip through player NBT with the inventory cleared in between, so the counts
            // afterwards can only come from the saved data.
            CompoundTag saved = player.saveWithoutId(new CompoundTag());
            player.getInventory().clearContent();
            player.load(saved);
            check(count(player, Items.STICK) == 4 && count(player, Items.OAK_PLANKS) == 6, "native player save and reload preserves craft");
        });

        scenario("containers and mixed source", () -> {
            CraftingMenu menu = menu(player);
            RecipeHolder<CraftingRecipe> holder = recipe(player, "minecraft:cake");
            // The cake needs three milk buckets; two come from the inventory and one is put in
            // menu slot 5, a grid slot, to test mixing inventory and grid sources.
            player.getInventory().setItem(0, new ItemStack(Items.MILK_BUCKET));
            player.getInventory().setItem(1, new ItemStack(Items.MILK_BUCKET));
            menu.getSlot(5).set(new ItemStack(Items.MILK_BUCKET));
            player.getInventory().setItem(2, new ItemStack(Items.SUGAR, 2));
            player.getInventory().setItem(3, new ItemStack(Items.EGG));
            player.getInventory().setItem(4, new ItemStack(Items.WHEAT, 3));
            check(WorkbenchCrafting.craft(player, 25, menu.getStateId(), holder) == WorkbenchCrafting.Status.CREATED, "cake takes inventory and workbench ingredients");
            check(count(player, Items.CAKE) == 1 && count(player, Items.MILK_BUCKET) == 0 && count(player, Items.WHEAT) == 0, "cake output and exact debit");
            // Each milk bucket leaves an empty bucket as a crafting remainder, and these stay in
            // the grid, so three are expected there and none yet in the inventory.
            check(WorkbenchCrafting.grid(menu).stream().filter(s -> s.is(Items.BUCKET)).mapToInt(ItemStack::getCount).sum() == 3, "three native bucket remainders remain in grid");
            // Closing the menu hands the grid contents back to the player, which moves the three
            // buckets into the inventory; the open menu is then reset to the player's own
            // inventory menu.
            menu.removed(player);
            player.containerMenu = player.inventoryMenu;
            check(count(player, Items.BUCKET) == 3 && count(player, Items.CAKE) == 1, "closing menu returns remaining buckets");
        });

        scenario("rejected actions", () -> {
            CraftingMenu menu = menu(player);
            RecipeHolder<CraftingRecipe> holder = recipe(player, "minecraft:stick");
            // Fills all 36 main slots; slot 0 then holds 8 planks, and after spending 2 the
            // remaining 6 still occupy it, so the sticks have nowhere to go and the craft returns
            // SPACE.
            for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
            player.getInventory().setItem(0, new ItemStack(Items.OAK_PLANKS, 8));
            check(WorkbenchCrafting.craft(player, 25, menu.getStateId(), holder) == WorkbenchCrafting.Status.SPACE, "full inventory refused");
            check(count(player, Items.OAK_PLANKS) == 8 && count(player, Items.STICK) == 0, "full inventory refusal preserves payment");
            // Frees one slot, so every later refusal is caused by the condition under test and not
            // by lack of space.
            player.getInventory().setItem(1, ItemStack.EMPTY);
            menu.setCarried(new ItemStack(Items.DIAMOND));
            check(WorkbenchCrafting.craft(player, 25, menu.getStateId(), holder) == WorkbenchCrafting.Status.UNAVAILABLE, "occupied cursor refused");
            check(menu.getCarried().is(Items.DIAMOND), "cursor item preserved");
            menu.setCarried(ItemStack.EMPTY);
            check(WorkbenchCrafting.craft(player, 26, menu.getStateId(), holder) == WorkbenchCrafting.Status.STALE, "wrong menu identity refused");
            // Moves the player about 141 blocks from the table; the position is restored right
            // after, before the spectator case.
            player.setPos(100.0, 250.0, 100.0);
            check(WorkbenchCrafting.craft(player, 25, menu.getStateId(), holder) == WorkbenchCrafting.Status.STALE, "out of range workbench refused");
            player.setPos(0.5, 250.0, 2.5);
            player.gameMode.changeGameModeForPlayer(GameType.SPECTATOR);
            check(WorkbenchCrafting.craft(player, 25, menu.getStateId(), holder) == WorkbenchCrafting.Status.STALE, "spectator refused");
            // Inventory is the same as before the first refusal, so none of the five refused calls
            // took payment or gave output.
            check(count(player, Items.OAK_PLANKS) == 8 && count(player, Items.STICK) == 0, "all rejected actions conserve inventory");
        });

        List<DeferredItem<ArmorItem>> armorParts = List.of(CopperEquipment.HELMET, CopperEquipment.CHESTPLATE,
                CopperEquipment.LEGGINGS, CopperEquipment.BOOTS);
        // Copper ingot cost per piece, paired by index with armorParts: helmet 5, chestplate 8,
        // leggings 7, boots 4; the stack given is exactly this size, so a correct craft leaves
        // zero ingots.
        int[] copperCost = {5, 8, 7, 4};
        for (int index = 0; index < armorParts.size(); index++) {
            ArmorItem armor = armorParts.get(index).get();
            int cost = copperCost[index];
            // The item's registry id is used both as the recipe key and as the label suffix, which
            // assumes each armor recipe shares its item's id.
            String id = BuiltInRegistries.ITEM.getKey(armor).toString();
            scenario("craft and equip " + id, () -> {
                CraftingMenu menu = menu(player);
                RecipeHolder<CraftingRecipe> holder = recipe(player, id);
                Item matter = BuiltInRegistries.ITEM.get(ResourceLocation.parse("megacore:ancient_matter"));
                player.getInventory().setItem(0, new ItemStack(Items.COPPER_INGOT, cost));
                // With only copper given the recipe must report MISSING, and the next check
                // confirms the copper was not spent.
                check(WorkbenchCrafting.craft(player, 25, menu.getStateId(), holder) == WorkbenchCrafting.Status.MISSING, "matter required " + id);
                check(count(player, Items.COPPER_INGOT) == cost && count(player, armor) == 0, "missing matter spends nothing " + id);
                player.getInventory().setItem(1, new ItemStack(matter));
                int events = craftedEvents;
                check(WorkbenchCrafting.craft(player, 25, menu.getStateId(), holder) == WorkbenchCrafting.Status.CREATED, "survival workbench craft " + id);
                check(count(player, armor) == 1 && count(player, Items.COPPER_INGOT) == 0 && count(player, matter) == 0, "one armor piece for exact copper and matter " + id);
                check(craftedEvents == events + 1 && WorkbenchCrafting.grid(menu).stream().allMatch(ItemStack::isEmpty), "one native craft and no remaining materials " + id);
                menu.removed(player);
                player.containerMenu = player.inventoryMenu;
                // After the menu closes the crafted piece may be in any main slot; -1 means not
                // found, and the early return avoids removing from an invalid slot.
                int source = IntStream.range(0, 36).filter(i -> player.getInventory().getItem(i).is(armor)).findFirst().orElse(-1);
                check(source >= 0, "crafted item in inventory " + id);
                if (source < 0) return;
                ItemStack made = player.getInventory().removeItemNoUpdate(source);
                // Selecting hotbar slot 0 makes the main hand that slot, so setItemInHand and
                // use() act on the crafted piece.
                player.getInventory().selected = 0;
                player.setItemInHand(InteractionHand.MAIN_HAND, made);
                // use() runs the item's own right-click equip; its result is what stays in the
                // hand, so writing it back lets the next check see an empty hand.
                InteractionResultHolder<ItemStack> equipped = armor.use(player.level(), player, InteractionHand.MAIN_HAND);
                player.setItemInHand(InteractionHand.MAIN_HAND, equipped.getObject());
                EquipmentSlot slot = armor.getEquipmentSlot();
                check(player.getItemBySlot(slot).is(armor) && player.getMainHandItem().isEmpty(), "native equip consumes held item " + id);
                // 5.0 times the sum of leather and iron defense equals 10 times their average, so
                // the equipped rating must be ten times the midpoint defense for that armor type;
                // durability must equal the armor type's durability for multiplier 10.
                check(ArmorItemStats.rating(player.getItemBySlot(slot)) == 5.0
                        * (ArmorMaterials.LEATHER.value().getDefense(armor.getType())
                        + ArmorMaterials.IRON.value().getDefense(armor.getType()))
                        && armor.getDefaultInstance().getMaxDamage() == armor.getType().getDurability(10), "equipped armor and durability exact midpoint " + id);
                CompoundTag saved = player.saveWithoutId(new CompoundTag());
                player.getInventory().clearContent();
                player.load(saved);
                // The piece must still be in its equipment slot after reload and absent from the
                // main inventory, so it was restored once and not copied.
                check(player.getItemBySlot(slot).is(armor) && count(player, armor) == 0, "equipped armor survives player save/load without duplication " + id);
            });
        }

        scenario("all nine equipment midpoints", WorkbenchBookSmoke::midpoints);
        scenario("copper shared tutorial", () -> tutorial(player));

        // Logs PASS only if no check failed and no scenario threw, followed by the check total and
        // the failure labels.
        MegaCore.LOGGER.info("WORKBENCH_BOOK_SMOKE {} checks={} failures={}", failures.isEmpty() ? "PASS" : "FAIL", checks, failures);
        // Stops the server as soon as the run ends, so the smoke test exits on its own.
        server.halt(false);
    }

    /**
     * Collects the item's default-stack modifiers for the given attribute in the given slot and
     * lets ArmorAttributeMath combine them with the base value, giving the effective value and not
     * the raw modifier amounts.
     */
    private static double attribute(Item item, Holder<Attribute> attribute, EquipmentSlot slot, double base) {
        ArrayList<AttributeModifier> modifiers = new ArrayList<>();
        item.getDefaultInstance().forEachModifier(slot, (key, modifier) -> { if (key.equals(attribute)) modifiers.add(modifier); });
        return ArmorAttributeMath.value(base, modifiers);
    }

    /**
     * leather and iron are aligned by index with CopperEquipment.ALL (four armor pieces, then five
     * stone and iron tools); an entry of ALL beyond the ninth would throw
     * IndexOutOfBoundsException, which scenario() records.
     */
    private static void midpoints() {
        List<Item> leather = List.of(Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS,
                Items.LEATHER_BOOTS, Items.STONE_SWORD, Items.STONE_PICKAXE, Items.STONE_AXE, Items.STONE_SHOVEL, Items.STONE_HOE);
        List<Item> iron = List.of(Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS,
                Items.IRON_BOOTS, Items.IRON_SWORD, Items.IRON_PICKAXE, Items.IRON_AXE, Items.IRON_SHOVEL, Items.IRON_HOE);
        for (int i = 0; i < CopperEquipment.ALL.size(); i++) {
            Item copper = CopperEquipment.ALL.get(i).get();
            Item lower = leather.get(i), upper = iron.get(i);
            // Tools have no equipment slot of their own, so their modifiers are read for the main
            // hand.
            EquipmentSlot slot = copper instanceof ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.MAINHAND;
            // The average is taken as a float and rounded, so an odd sum rounds up: for example 55
            // and 166 average 110.5, giving 111.
            check(copper.getDefaultInstance().getMaxDamage() == Math.round((lower.getDefaultInstance().getMaxDamage() + upper.getDefaultInstance().getMaxDamage()) / 2.0F), "durability midpoint " + copper);
            check(copper.getEnchantmentValue() == Math.round((lower.getEnchantmentValue() + upper.getEnchantmentValue()) / 2.0F), "enchantability midpoint " + copper);
            for (Holder<Attribute> key : List.of(Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS, Attributes.KNOCKBACK_RESISTANCE,
                    Attributes.ATTACK_DAMAGE, Attributes.ATTACK_SPEED, CombatAttributes.WEIGHT, CombatAttributes.STUN_ARMOR)) {
                // Attack damage and attack speed start from bases 1.0 and 4.0, the others from
                // 0.0, so the midpoint is taken on final effective values, which can differ from
                // averaging raw modifiers.
                double base = key.equals(Attributes.ATTACK_DAMAGE) ? 1.0 : key.equals(Attributes.ATTACK_SPEED) ? 4.0 : 0.0;
                double actual = attribute(copper, key, slot, base);
                double expected = (attribute(lower, key, slot, base) + attribute(upper, key, slot, base)) / 2.0;
                check(Math.abs(actual - expected) < 1.0E-6, "effective midpoint " + copper + " " + key + " actual=" + actual + " expected=" + expected);
            }
            // Mining speed is compared without rounding, against the plain float average for each
            // of four blocks of different kinds.
            for (Block block : List.of(Blocks.STONE, Blocks.DIRT, Blocks.OAK_LOG, Blocks.COBWEB)) {
                BlockState state = block.defaultBlockState();
                check(Math.abs(copper.getDefaultInstance().getDestroySpeed(state)
                        - (lower.getDefaultInstance().getDestroySpeed(state) + upper.getDefaultInstance().getDestroySpeed(state)) / 2.0F) < 1.0E-6, "mining speed midpoint " + copper + " " + block);
            }
            if (copper instanceof ArmorItem armor) {
                // The base rating must be exactly the average of the leather and iron ratings,
                // compared as doubles with no tolerance.
                check(ArmorItemStats.baseRating(copper.getDefaultInstance()) == (ArmorItemStats.baseRating(lower.getDefaultInstance()) + ArmorItemStats.baseRating(upper.getDefaultInstance())) / 2.0, "tooltip midpoint " + copper);
                // Only the first layer is checked: it must be dyeable and use the vanilla iron
                // textures for both the outer and the inner model.
                ArmorMaterial.Layer layer = armor.getMaterial().value().layers().getFirst();
                check(layer.dyeable() && layer.texture(false).toString().equals("minecraft:textures/models/armor/iron_layer_1.png")
                        && layer.texture(true).toString().equals("minecraft:textures/models/armor/iron_layer_2.png"), "native iron UV layers " + copper);
                // Falls back to -1 when the default stack has no dye component, so a piece with no
                // tint fails this check.
                check(DyedItemColor.getOrDefault(copper.getDefaultInstance(), -1) == FastColor.ARGB32.opaque(15376504), "opaque copper tint " + copper);
            }
        }
    }

    /**
     * Runs the tutorial in order: no lesson before an ingot, start on the first ingot, share with
     * a partner who joins late, no restart on repeated copper, completion from the partner's
     * equipped chestplate, survival through a world save and load, and no repeat after completion.
     */
    private static void tutorial(ServerPlayer player) {
        ResourceLocation quest = CopperEquipmentTutorial.QUEST;
        MinecraftServer server = player.server;
        player.getInventory().clearContent();
        player.containerMenu = player.inventoryMenu;
        player.inventoryMenu.setCarried(ItemStack.EMPTY);
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        CopperEquipmentTutorial.reconcile(player);
        // The quest may not exist yet, so a missing quest or a LOCKED status both count as "not
        // started".
        check(!QuestProgress.hasQuest(player, quest) || QuestProgress.status(player, quest) == QuestStatus.LOCKED, "lesson absent before copper");
        player.getInventory().setItem(0, new ItemStack(Items.RAW_COPPER));
        CopperEquipmentTutorial.reconcile(player);
        check(!QuestProgress.hasQuest(player, quest) || QuestProgress.status(player, quest) == QuestStatus.LOCKED, "raw copper does not replace ingot trigger");
        player.getInventory().setItem(0, new ItemStack(Items.COPPER_INGOT));
        CopperEquipmentTutorial.reconcile(player);
        check(QuestProgress.status(player, quest) == QuestStatus.ACTIVE, "first ingot starts lesson");
        FakePlayer second = FakePlayerFactory.get(server.overworld(), new GameProfile(UUID.fromString("bbc92525-0000-4000-8000-000000000026"), "CopperPartner"));
        PartyContext.register(second); // Late-join scenario.
        check(QuestProgress.status(second, quest) == QuestStatus.ACTIVE, "late partner shares active lesson");
        // Serializes the world's party quest data before the repeated reconcile; equal tags
        // afterwards show the second reconcile changed nothing.
        CompoundTag snapshot = PartyQuestData.get(server.overworld()).save(new CompoundTag(), server.registryAccess());
        CopperEquipmentTutorial.reconcile(player);
        check(snapshot.equals(PartyQuestData.get(server.overworld()).save(new CompoundTag(), server.registryAccess())), "repeated copper does not restart lesson");
        List<ServerPlayer> online;
        try {
            // Reads PlayerList's private players list by reflection, so the fake partner can be
            // added to it as if online without going through the normal join path.
            Field field = PlayerList.class.getDeclaredField("players");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<ServerPlayer> players = (List<ServerPlayer>) field.get(server.getPlayerList());
            online = players;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        // The finally removes the partner again even if the tick or the check throws, so the
        // server's player list ends as it began.
        online.add(second);
        try {
            second.setItemSlot(EquipmentSlot.CHEST, new ItemStack(CopperEquipment.CHESTPLATE.get()));
            second.tickCount = 1;
            QuestService.tick(second);
            check(QuestService.isCompleted(player, quest) && QuestService.isCompleted(second, quest),
                    "partner's obtained/equipped chestplate completes shared lesson without crafting");
        } finally { online.remove(second); }
        try {
            // PartyQuestData's load is private and static, so it is invoked by reflection with a
            // null receiver on freshly saved data, testing a full save and load round trip without
            // touching the live instance.
            Method load = PartyQuestData.class.getDeclaredMethod("load", CompoundTag.class, HolderLookup.Provider.class);
            load.setAccessible(true);
            PartyQuestData restored = (PartyQuestData) load.invoke(null, PartyQuestData.get(server.overworld()).save(new CompoundTag(), server.registryAccess()), server.registryAccess());
            // Completion is looked up by the player's party id, which shows the result is stored
            // per party and not per player.
            check(restored.status(PartyContext.partyId(player), quest) == QuestStatus.COMPLETED, "world journal save/load retains completion");
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }

        // Removes the chestplate and reconciles again while the player still holds an ingot; the
        // lesson must stay COMPLETED and not start a second time.
        second.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        CopperEquipmentTutorial.reconcile(player); // Loss/equipment churn after completion must be inert.
        check(QuestService.isCompleted(player, quest), "removing chestplate and receiving copper cannot repeat lesson");
        // Throws if the quest is not in the repository; scenario() records that as a failure.
        QuestDefinition definition = QuestRepository.get(quest).orElseThrow();
        check(definition.objectiveIcon().equals(ResourceLocation.parse("megacore:copper_chestplate")), "journal objective exposes recipe item");
    }
}
