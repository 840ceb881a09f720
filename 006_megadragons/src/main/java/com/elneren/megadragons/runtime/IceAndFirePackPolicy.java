/*
 * Writes the isolation policy's settings into Ice and Fire's config objects by reflection, and
 * keeps items from the policy's mod namespace out of play. Items that StymphalianCrafting allows
 * are the exception. For common settings, the category names a public field on
 * IafCommonConfig.INSTANCE, the entry names a public field on that object, and the value goes to
 * the entry's one-argument setValue. Client settings skip the category step and read their fields
 * directly from IafClientConfig.INSTANCE. Blocked items are removed from the recipe manager,
 * player inventories, villager trades and creative tabs.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megadragons.MegaDragons;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

public final class IceAndFirePackPolicy {
    /**
     * Reading the policy here ties this class's initialization to a successful policy load.
     */
    private static final IceAndFireIsolationPolicy POLICY =
            IceAndFireIsolationPolicy.current();
    /**
     * Persistent-data flag that limits the removal message to the first time items are taken from
     * a player.
     */
    private static final String REMOVAL_NOTICE =
            "megadragons_native_item_removal_notified";

    private IceAndFirePackPolicy() {
    }

    /**
     * Registered at LOWEST priority so it runs after listeners at higher priorities have added
     * their tab entries.
     */
    public static void registerModBus(IEventBus modEventBus) {
        modEventBus.addListener(EventPriority.LOWEST,
                false,
                IceAndFirePackPolicy::hideCreativeItems);
    }

    /**
     * Applies the common settings first and then the client settings. Any reflective failure is
     * wrapped with the dependency version from the policy.
     */
    public static void apply() {
        try {
            Class<?> configClass = Class.forName(
                    "com.iafenvoy.iceandfire.config.IafCommonConfig");
            Object config = configClass.getField("INSTANCE").get(null);
            // The value type is ignored; setEntry passes the boxed value straight to setValue.
            POLICY.applyCommon((category, entry, type, value) -> set(
                    field(config, category), entry, value));
            applyClientPolicy();

            MegaDragons.LOGGER.info(
                    "Applied {} common and {} client Ice and Fire isolation settings",
                    POLICY.commonSettings().size(),
                    POLICY.clientSettings().size());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Ice and Fire " + POLICY.dependencyVersion()
                            + " integration contract is unavailable",
                    exception);
        }
    }

    public static void applyClient() {
        try {
            applyClientPolicy();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Ice and Fire client isolation contract is unavailable",
                    exception);
        }
    }

    /**
     * Keeps every recipe whose id is outside the native namespace, and native recipes only when
     * allowed. The manager is replaced only if at least one recipe was dropped.
     */
    public static void filterRecipes(MinecraftServer server) {
        RecipeManager recipes = server.getRecipeManager();
        List<RecipeHolder<?>> allowed = recipes.getRecipes().stream()
                .filter(recipe -> !recipe.id().getNamespace().equals(nativeNamespace())
                        || StymphalianCrafting.allowsRecipe(recipe.id()))
                .toList();
        int removed = recipes.getRecipes().size() - allowed.size();
        if (removed > 0) {
            recipes.replaceRecipes(allowed);
            MegaDragons.LOGGER.info(
                    "Removed {} native Ice and Fire recipes from the server recipe manager",
                    removed);
        }
    }

    /**
     * Empty stacks are never blocked, so a blank trade slot or empty inventory slot passes.
     */
    public static boolean isBlockedNativeStack(ItemStack stack) {
        return !stack.isEmpty()
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals(nativeNamespace())
                && !StymphalianCrafting.allowsItem(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static String nativeNamespace() {
        return POLICY.modId();
    }

    /**
     * Counts items, not stacks. For example, two blocked stacks of 16 return 32. Every slot is
     * cleared, including armor and offhand if they are part of the container.
     */
    public static int sanitizeInventory(ServerPlayer player) {
        int removed = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isBlockedNativeStack(stack)) {
                removed += stack.getCount();
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
        if (removed > 0) {
            MegaDragons.LOGGER.warn(
                    "Removed {} non-allowlisted Ice and Fire item(s) from player {}",
                    removed,
                    player.getGameProfile().getName());
            if (!player.getPersistentData().getBoolean(REMOVAL_NOTICE)) {
                player.getPersistentData().putBoolean(REMOVAL_NOTICE, true);
                player.displayClientMessage(Component.translatable(
                        "message.megadragons.native_item_blocked"), false);
            }
        }
        return removed;
    }

    /**
     * Returns how many offers were removed, worked out from the offer count before and after
     * removeIf.
     */
    public static int stripNativeTrades(AbstractVillager villager) {
        int before = villager.getOffers().size();
        villager.getOffers().removeIf(IceAndFirePackPolicy::usesNativeItem);
        return before - villager.getOffers().size();
    }

    /**
     * An offer is dropped if either cost or the result is a blocked native stack; an empty second
     * cost never triggers removal.
     */
    private static boolean usesNativeItem(MerchantOffer offer) {
        return isBlockedNativeStack(offer.getBaseCostA())
                || isBlockedNativeStack(offer.getCostB())
                || isBlockedNativeStack(offer.getResult());
    }

    /**
     * Gathers the entries from both the parent and search lists and keeps only the blocked ones.
     * Each of these is then removed from both kinds of tab.
     */
    private static void hideCreativeItems(BuildCreativeModeTabContentsEvent event) {
        Set<ItemStack> nativeEntries = new HashSet<>();
        nativeEntries.addAll(event.getParentEntries());
        nativeEntries.addAll(event.getSearchEntries());
        nativeEntries.removeIf(candidate -> !isBlockedNativeStack(candidate));
        for (ItemStack stack : nativeEntries) {
            event.remove(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    /**
     * Because the category argument is ignored, each client entry is a public field directly on
     * the client config instance.
     */
    private static void applyClientPolicy() throws ReflectiveOperationException {
        Class<?> clientConfigClass = Class.forName(
                "com.iafenvoy.iceandfire.config.IafClientConfig");
        Object clientConfig = clientConfigClass.getField("INSTANCE").get(null);
        POLICY.applyClient((category, entry, type, value) -> set(
                clientConfig, entry, value));
    }

    /**
     * Uses getField, so only public fields are reachable, including inherited public ones.
     */
    private static Object field(Object owner, String name)
            throws ReflectiveOperationException {
        return owner.getClass().getField(name).get(owner);
    }

    private static void set(Object category, String entry, Object value)
            throws ReflectiveOperationException {
        setEntry(field(category, entry), value);
    }

    /**
     * Takes the first public method named setValue with one parameter. If none exists, it throws
     * NoSuchMethodException so that callers handle it with the other reflective failures.
     */
    private static void setEntry(Object entry, Object value)
            throws ReflectiveOperationException {
        Method setter = null;
        for (Method method : entry.getClass().getMethods()) {
            if (method.getName().equals("setValue") && method.getParameterCount() == 1) {
                setter = method;
                break;
            }
        }
        if (setter == null) {
            throw new NoSuchMethodException(entry.getClass().getName() + ".setValue");
        }
        setter.invoke(entry, value);
    }
}
