/*
 * Adds a built-in server data pack read from the mod file's well_pack folder. The pack is
 * required, placed at the top and fixed there, and startup fails if it cannot be read.
 */
package com.elneren.megamalum;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.BuiltInPackSource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;

final class WellWorldgenPack {
    static void register(AddPackFindersEvent event) {
        // Client resource pack lookups are ignored; only server data gets the pack.
        if (event.getPackType() != PackType.SERVER_DATA) return;
        // Throws if the megamalum mod container is not found.
        Path root = ((ModContainer) ModList.get().getModContainerById("megamalum").orElseThrow())
                .getModInfo().getOwningFile().getFile().findResource("well_pack");
        // PackSelectionConfig(true, TOP, true) makes the pack required and fixes it at the top of
        // the order, above packs listed lower.
        Pack pack = Pack.readMetaAndCreate(
                new PackLocationInfo("megamalum/well", Component.translatable("pack.megamalum.well_worldgen"),
                        PackSource.BUILT_IN, Optional.empty()),
                BuiltInPackSource.fromName(info -> new PathPackResources(info, root)),
                PackType.SERVER_DATA, new PackSelectionConfig(true, Pack.Position.TOP, true));
        // readMetaAndCreate gives null when the pack metadata cannot be read.
        if (pack == null) {
            throw new IllegalStateException("Missing mandatory Malum worldgen pack");
        }
        event.addRepositorySource(consumer -> consumer.accept(pack));
    }

}
