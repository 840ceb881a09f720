// Stand-in for Minecraft's StructureTemplateManager: templates read as <ns>:structure/<path>.nbt through the server's resource manager.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> structureRepository = new ConcurrentHashMap<>();
    private final ResourceManager resourceManager;
    private final HolderGetter<Block> blockLookup;

    public StructureTemplateManager(ResourceManager resourceManager, HolderGetter<Block> blockLookup) {
        this.resourceManager = resourceManager;
        this.blockLookup = blockLookup;
    }

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return structureRepository.computeIfAbsent(id, this::loadFromResource);
    }

    public StructureTemplate getOrCreate(ResourceLocation id) {
        Optional<StructureTemplate> template = get(id);
        if (template.isPresent()) return template.get();
        StructureTemplate created = new StructureTemplate();
        structureRepository.put(id, Optional.of(created));
        return created;
    }

    private Optional<StructureTemplate> loadFromResource(ResourceLocation id) {
        Optional<Resource> file = resourceManager.getResource(id.withPath("structure/" + id.getPath() + ".nbt"));
        if (file.isEmpty()) return Optional.empty();
        try (InputStream stream = file.get().open()) {
            StructureTemplate template = new StructureTemplate();
            // The NBT is loaded as stored; Minecraft first upgrades templates saved by older game
            // versions with its data fixers.
            template.load(blockLookup, NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap()));
            return Optional.of(template);
        } catch (IOException failure) {
            return Optional.empty();
        }
    }
}
