// Stand-in for FML's ModList: the mods the loader has constructed, by id.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the loader for each mod it loads. */
    public synchronized void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /**
     * Keeps the order of the add calls, not NeoForge's dependency-sorted order.
     */
    public synchronized List<ModContainer> getSortedMods() {
        return Collections.unmodifiableList(new ArrayList<>(mods.values()));
    }

    public synchronized int size() {
        return mods.size();
    }
}
