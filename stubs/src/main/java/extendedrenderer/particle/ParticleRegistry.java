// Stand-in for CoroUtil's ParticleRegistry: only the members this project calls.
package extendedrenderer.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public final class ParticleRegistry {
    public static TextureAtlasSprite cloud256;

    private ParticleRegistry() {}
}
