// Stand-in for Minecraft's Pack: a pack's location, type, selection rules and how to open it.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.InputStream;
import javax.annotation.Nullable;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.IoSupplier;

public class Pack {
    public enum Position { TOP, BOTTOM }

    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }

    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final PackType type;
    private final PackSelectionConfig selectionConfig;

    private Pack(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.type = type;
        this.selectionConfig = selectionConfig;
    }

    /** The pack, or null when its pack.mcmeta cannot be read. */
    @Nullable
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
            PackSelectionConfig selectionConfig) {
        PackResources opened = resources.openPrimary(location);
        // Only folder packs yield metadata here; any other kind gives null, though the game reads
        // pack.mcmeta from every kind.
        IoSupplier<InputStream> meta = opened instanceof PathPackResources path ? path.getRootResource("pack.mcmeta") : null;
        if (meta == null) return null;
        try (InputStream input = meta.get()) {
            // Only checks the file is a JSON object; the pack section is neither required nor
            // kept.
            com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(input, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("pack");
        } catch (IOException | RuntimeException failure) {
            return null;
        }
        return new Pack(location, resources, type, selectionConfig);
    }

    public String getId() {
        return location.id();
    }

    public PackResources open() {
        return resources.openPrimary(location);
    }

    public PackType getType() {
        return type;
    }

    public PackSelectionConfig selectionConfig() {
        return selectionConfig;
    }
}
