// Stand-in for Minecraft's Bootstrap: loads the vanilla content classes so their entries sit in the built-in registries.
package net.minecraft.server;

import java.util.List;

public final class Bootstrap {
    /** The vanilla classes whose static fields register entries (those the stand-ins have). */
    private static final List<String> CONTENT = List.of(
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.world.item.CreativeModeTabs",
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.entity.npc.VillagerProfession",
            "net.minecraft.world.level.levelgen.structure.StructureType",
            "net.minecraft.data.worldgen.placement.OrePlacements",
            "net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType");
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        for (String name : CONTENT) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // not among the stand-ins
            }
        }
    }
}
