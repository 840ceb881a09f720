// Stand-in for Minecraft's ShaderInstance: a loaded shader program, known by name.
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public ShaderInstance(net.minecraft.server.packs.resources.ResourceProvider provider,
            net.minecraft.resources.ResourceLocation id, com.mojang.blaze3d.vertex.VertexFormat format) {
        this(id.toString());
        this.format = format;
    }

    private com.mojang.blaze3d.vertex.VertexFormat format;

    public String getName() {
        return name;
    }

    public String getId() {
        return name;
    }

    public com.mojang.blaze3d.vertex.VertexFormat getVertexFormat() {
        return format;
    }

    /** Binds the program for drawing (nothing is drawn here). */
    public void apply() {
    }

    @Override
    public void close() {
    }
}
