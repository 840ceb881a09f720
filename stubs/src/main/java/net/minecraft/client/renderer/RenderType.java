// Stand-in for Minecraft's RenderType: a named vertex format and render state; factories return one per name and texture.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType named(String name, VertexFormat format, VertexFormat.Mode mode) {
        return TYPES.computeIfAbsent(name, key -> create(key, format, mode, 256, false, false, CompositeState.builder().createCompositeState(false)));
    }

    public static RenderType translucent() {
        return named("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    }

    public static RenderType guiOverlay() {
        return named("gui_overlay", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    public static RenderType lightning() {
        return named("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    public static RenderType lines() {
        return named("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES);
    }

    public static RenderType debugStructureQuads() {
        return named("debug_structure_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    public static RenderType debugQuads() {
        return named("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return named("entity_cutout:" + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return named("entity_cutout_no_cull:" + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return named("entity_translucent:" + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType text(ResourceLocation texture) {
        return named("text:" + texture, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS);
    }

    public static RenderType textSeeThrough(ResourceLocation texture) {
        return named("text_see_through:" + texture, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    private static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                () -> state.shards().forEach(RenderStateShard::setupRenderState),
                () -> state.shards().forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }
    }

    /** The set of state shards a composite render type applies. */
    public static final class CompositeState {
        private final java.util.List<RenderStateShard> shards;

        private CompositeState(java.util.List<RenderStateShard> shards) {
            this.shards = java.util.List.copyOf(shards);
        }

        public static Builder builder() {
            return new Builder();
        }

        java.util.List<RenderStateShard> shards() {
            return shards;
        }

        public static final class Builder {
            private final Map<String, RenderStateShard> shards = new java.util.LinkedHashMap<>();

            private Builder set(String kind, RenderStateShard shard) {
                shards.put(kind, shard);
                return this;
            }

            public Builder setShaderState(ShaderStateShard shard) {
                return set("shader", shard);
            }

            public Builder setTextureState(RenderStateShard shard) {
                return set("texture", shard);
            }

            public Builder setTransparencyState(TransparencyStateShard shard) {
                return set("transparency", shard);
            }

            public Builder setCullState(CullStateShard shard) {
                return set("cull", shard);
            }

            public Builder setDepthTestState(DepthTestStateShard shard) {
                return set("depth_test", shard);
            }

            public Builder setWriteMaskState(WriteMaskStateShard shard) {
                return set("write_mask", shard);
            }

            public Builder setOutputState(OutputStateShard shard) {
                return set("output", shard);
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(new java.util.ArrayList<>(shards.values()));
            }
        }
    }
}
