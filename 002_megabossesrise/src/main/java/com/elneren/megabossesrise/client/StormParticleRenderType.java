/*
 * Defines two translucent quad render types for storm particles that share one texture and one
 * lazily supplied shader and differ only in output target. The shader is registered on the mod bus
 * when shaders reload; its callback stores the shader with the Iris compatibility result, and
 * ready reports whether both are in place.
 */
package com.elneren.megabossesrise.client;

import com.elneren.megabossesrise.MegaBossesRise;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/// Render types for storm cloud and sand particles sharing one texture and shader.
@EventBusSubscriber(modid = "megabossesrise", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class StormParticleRenderType extends RenderType {
    /**
     * Read through a supplier at draw time, so a reloaded shader takes effect without rebuilding
     * the render types.
     */
    private static ShaderInstance shader;
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("coroutil", "textures/particles/cloud256.png");
    private static boolean compatible;
    /**
     * Clouds draw into the weather target.
     */
    public static final RenderType PARTICLES = particles("megabossesrise_storm_particles",
            RenderStateShard.WEATHER_TARGET);
    /// Sand draws into the main target.
    public static final RenderType SAND = particles("megabossesrise_sand_particles",
            RenderStateShard.MAIN_TARGET);

    private static RenderType particles(String name, RenderStateShard.OutputStateShard output) {
        // Entity-format quads with a 1 MiB buffer, sorted on upload; blended, both faces drawn,
        // depth tested but not written, so overlapping translucent quads do not hide each other.
        return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1_048_576,
                false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                        .setTextureState(new RenderStateShard.TextureStateShard(TEXTURE, true, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOutputState(output)
                        .createCompositeState(false));
    }

    /**
     * Extending RenderType gives access to its protected create and shard constants.
     */
    private StormParticleRenderType() {
        super("unused", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, true,
                () -> {}, () -> {});
    }

    public static boolean ready() { return shader != null && compatible; }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // Cleared first so ready() stays false until the new shader loads and passes the
        // compatibility check.
        shader = null;
        compatible = false;
        StormDiagnostics.reset();
        StormDiagnostics.LOG.info("[storm-diag] shader-registration begin");
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                MegaBossesRise.id("storm_particle"), DefaultVertexFormat.NEW_ENTITY) {
            // Each bind is reported to StormDiagnostics after the normal uniform setup.
            @Override public void apply() {
                super.apply();
                com.elneren.megabossesrise.client.StormDiagnostics.shaderApplied(this);
            }
        }, loaded -> {
            shader = loaded;
            // A false result keeps ready() false even though the shader loaded.
            compatible = StormShaderCompatibility.allow(loaded);
            StormDiagnostics.LOG.info(
                    "[storm-diag] shader-registration complete id={} compatible={} adapter={}",
                    loaded.getId(), compatible, StormShaderCompatibility.status());
        });
    }
}
