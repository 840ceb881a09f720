// Stand-in for JourneyMap's JMRenderTypes: the render types its map overlays use.
package journeymap.client.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;

public class JMRenderTypes {
    public static final RenderType RECTANGLE_RENDER_TYPE = RenderType.debugQuads();

    /** An icon render type over the texture, sampled without blur. */
    public static RenderType getIconNoBlur(AbstractTexture texture) {
        texture.setFilter(false, false);
        return RenderType.debugQuads();
    }
}
