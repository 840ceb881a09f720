/*
 * Supplies a built-in server data pack whose Illager structure templates are rewritten before the
 * game reads them. addPacks builds the pack from the megabic illager_pack folder, with each
 * template falling back to the illagerstructures mod's own files. The constructor checks that each
 * template exists and has a loot profile, then registers a lazy supplier for it. getResource,
 * getNamespaces and listResources consult that supplier map for server data, ahead of or alongside
 * the ordinary path lookup.
 */
package com.elneren.megabic.illager;

import com.elneren.megabic.loot.SideLocationLootTemplates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.BuiltInPackSource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class IllagerResourcePack extends PathPackResources {
    /**
     * Keyed by the full resource path requested, illagerstructures:structure/<path>.nbt, with
     * insertion order following TEMPLATES.
     */
    private final Map<ResourceLocation, IoSupplier<InputStream>> templates = new LinkedHashMap<>();

    public IllagerResourcePack(PackLocationInfo info, Path root, Path external) {
        super(info, root);
        for (IllagerLandmarks.Entry entry : IllagerLandmarks.TEMPLATES) {
            // Construction fails for any template without a loot profile, so the pack cannot exist
            // with an unbudgeted landmark.
            if (SideLocationLootTemplates.profile(entry.structure()) == null)
                throw new IllegalStateException("Required landmark has no loot budget: " + entry.structure());
            String relative = "data/illagerstructures/structure/" + entry.path() + ".nbt";
            // A copy under the megabic root takes precedence over the illagerstructures file at
            // the same relative path.
            Path source = Files.isRegularFile(root.resolve(relative)) ? root.resolve(relative) : external.resolve(relative);
            if (!Files.isRegularFile(source)) throw new IllegalStateException("Missing native template: " + source);
            // The supplier reads and rewrites the file again each time it is opened.
            templates.put(ResourceLocation.parse("illagerstructures:structure/" + entry.path() + ".nbt"),
                    () -> template(entry.structure(), source));
        }
    }

    private static InputStream template(ResourceLocation id, Path source) throws IOException {
        try (InputStream input = Files.newInputStream(source)) {
            // NBT reading is capped by an accounter quota of 1 << 25, which is 33554432 bytes. The
            // loot rewrite runs before the boss rewrite, and the result is recompressed into
            // memory.
            CompoundTag root = NbtIo.readCompressed(input, NbtAccounter.create(1 << 25));
            SideLocationLootTemplates.apply(id, root);
            SideBossTemplates.apply(id, root);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            NbtIo.writeCompressed(root, output);
            return new ByteArrayInputStream(output.toByteArray());
        }
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        // Rewritten templates win for server data; every other request, including all client
        // resources, falls through to the path pack.
        IoSupplier<InputStream> source = type == PackType.SERVER_DATA ? templates.get(id) : null;
        return source != null ? source : super.getResource(type, id);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>(super.getNamespaces(type));
        // Adds the templates' namespace so their ids are reported even when the root has no such
        // folder.
        if (type == PackType.SERVER_DATA) templates.keySet().forEach(id -> namespaces.add(id.getNamespace()));
        return namespaces;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, PackResources.ResourceOutput output) {
        super.listResources(type, namespace, path, output);
        if (type == PackType.SERVER_DATA) templates.forEach((id, source) -> {
            // A template is listed only below the requested folder; a request for path structure
            // lists all of them.
            if (id.getNamespace().equals(namespace) && id.getPath().startsWith(path + "/")) output.accept(id, source);
        });
    }

    public static void addPacks(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.SERVER_DATA) return;
        Path root = ModList.get().getModContainerById("megabic").orElseThrow().getModInfo().getOwningFile()
                .getFile().findResource("illager_pack");
        Path external = ModList.get().getModContainerById("illagerstructures").orElseThrow().getModInfo()
                .getOwningFile().getFile().findResource("");
        // The pack is required, placed at the top and fixed, so the rewritten templates sit above
        // lower packs and cannot be turned off. A null result from pack creation stops loading.
        Pack pack = Pack.readMetaAndCreate(new PackLocationInfo("megabic/illager_landmarks",
                Component.translatable("pack.megabic.illager_landmarks"), PackSource.BUILT_IN, Optional.empty()),
                BuiltInPackSource.fromName(info -> new IllagerResourcePack(info, root, external)),
                PackType.SERVER_DATA, new PackSelectionConfig(true, Pack.Position.TOP, true));
        if (pack == null) throw new IllegalStateException("Mandatory Illager landmark adapter is invalid");
        event.addRepositorySource(consumer -> consumer.accept(pack));
    }
}
