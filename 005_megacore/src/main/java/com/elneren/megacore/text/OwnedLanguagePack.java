/*
 * Registers a built-in client resource pack read from the mod's own localization_pack folder.
 * register handles the pack-finder event and ignores every pack type except client resources.
 * create builds the pack from the folder's metadata and places it at the top.
 */
package com.elneren.megacore.text;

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
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class OwnedLanguagePack {
    public static final String ID = "megacore/localization";

    private OwnedLanguagePack() {
    }

    public static void register(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        // orElseThrow fails if no mod with this id is loaded.
        var root = ModList.get().getModContainerById("megacore").orElseThrow().getModInfo()
                .getOwningFile().getFile().findResource("localization_pack");
        var pack = create(root);
        event.addRepositorySource(consumer -> consumer.accept(pack));
    }

    static Pack create(Path root) {
        // The selection config marks the pack required and fixes it at the top position, so it
        // stays enabled above other client packs.
        var pack = Pack.readMetaAndCreate(
                new PackLocationInfo(ID, Component.translatable("pack.megacore.localization"),
                        PackSource.BUILT_IN, Optional.empty()),
                BuiltInPackSource.fromName(info -> new PathPackResources(info, root)),
                PackType.CLIENT_RESOURCES,
                new PackSelectionConfig(true, Pack.Position.TOP, true));
        // readMetaAndCreate returns null when the folder's pack metadata can't be read; that is
        // treated as fatal.
        if (pack == null) throw new IllegalStateException("Missing mandatory EN/RU language pack");
        return pack;
    }
}
