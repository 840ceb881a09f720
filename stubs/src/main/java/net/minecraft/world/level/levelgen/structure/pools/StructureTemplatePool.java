// Stand-in for Minecraft's StructureTemplatePool: weighted pool elements a jigsaw draws from.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;
import net.minecraft.util.RandomSource;

public class StructureTemplatePool {
    private final List<StructurePoolElement> templates;

    /**
     * Takes a plain list, without the per-element weights and fallback pool that Minecraft's pool
     * has.
     */
    public StructureTemplatePool(List<StructurePoolElement> templates) {
        this.templates = List.copyOf(templates);
    }

    public int size() {
        return templates.size();
    }

    public java.util.List<StructurePoolElement> getShuffledTemplates(RandomSource random) {
        java.util.List<StructurePoolElement> shuffled = new java.util.ArrayList<>(templates);
        for (int i = shuffled.size() - 1; i > 0; i--) java.util.Collections.swap(shuffled, i, random.nextInt(i + 1));
        return shuffled;
    }

    public StructurePoolElement getRandomTemplate(RandomSource random) {
        return templates.get(random.nextInt(templates.size()));
    }
}
