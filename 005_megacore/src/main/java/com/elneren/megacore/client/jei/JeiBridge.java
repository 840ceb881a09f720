package com.elneren.megacore.client.jei;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Safe access to the JEI integration from MegaCore code that is reachable even when
 * JEI is absent. JEI types are referenced only through {@link MegaCoreJeiPlugin},
 * reached by reflection and guarded by a {@link ModList} presence check.
 */
public final class JeiBridge {
    /** The Workbench surface the plugin registered, or {@code null} without JEI. */
    private static WorkbenchCatalog workbench;
    /**
     * Named by string so this class never links against JEI. Resolution happens only after the
     * "jei" presence check, which keeps these calls harmless without JEI.
     */
    private static final String PLUGIN_CLASS = "com.elneren.megacore.client.jei.MegaCoreJeiPlugin";

    public static void setWorkbench(WorkbenchCatalog provider) {
        workbench = provider;
    }

    public static WorkbenchCatalog workbench() {
        return workbench;
    }

    // -- Recipe views -----------------------------------------------------------
    // Providers registered per recipe category are consulted before the JEI plugin.

    private static final Map<String, Function<String, JournalRecipeView>> VIEWS = new HashMap<>();

    /**
     * Each category takes exactly one provider; a second registration throws instead of replacing
     * the first.
     */
    public static void registerView(String category, Function<String, JournalRecipeView> provider) {
        if (VIEWS.putIfAbsent(category, provider) != null) {
            throw new IllegalStateException("Duplicate recipe view: " + category);
        }
    }

    private JeiBridge() {
    }

    /**
     * True only when JEI is loaded and the plugin currently holds a runtime.
     */
    public static boolean isAvailable() {
        return ModList.get().isLoaded("jei") && invokeBoolean("isRuntimeAvailable");
    }

    public static boolean showRecipes(ItemStack stack) {
        return ModList.get().isLoaded("jei") && invokeBoolean("showRecipes", stack);
    }

    public static boolean showUses(ItemStack stack) {
        return ModList.get().isLoaded("jei") && invokeBoolean("showUses", stack);
    }

    /**
     * Registered providers win over JEI and work without it; null when neither yields a view.
     */
    public static JournalRecipeView recipeView(String category, String recipe) {
        Function<String, JournalRecipeView> provider = VIEWS.get(category);
        if (provider != null) return provider.apply(recipe);
        if (!ModList.get().isLoaded("jei")) return null;
        try {
            return (JournalRecipeView) Class.forName(PLUGIN_CLASS)
                    .getMethod("recipeView", String.class, String.class)
                    .invoke(null, category, recipe);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Any method with arguments is looked up with a single ItemStack parameter. A missing method,
     * linkage error or non-true result all give false.
     */
    private static boolean invokeBoolean(String methodName, Object... arguments) {
        try {
            Class<?> pluginClass = Class.forName(PLUGIN_CLASS);
            Method method = arguments.length == 0
                    ? pluginClass.getMethod(methodName)
                    : pluginClass.getMethod(methodName, ItemStack.class);
            return Boolean.TRUE.equals(method.invoke(null, arguments));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }
}
