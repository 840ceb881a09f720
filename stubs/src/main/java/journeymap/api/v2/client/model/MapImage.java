// Stand-in for JourneyMap's MapImage: an icon texture region with colour, opacity, size, rotation and anchor.
package journeymap.api.v2.client.model;

import net.minecraft.resources.ResourceLocation;

public class MapImage {
    private final ResourceLocation imageLocation;
    private final int textureX;
    private final int textureY;
    private final int textureWidth;
    private final int textureHeight;
    private int color = 0xFFFFFF;
    private float opacity = 1.0F;
    private double displayWidth;
    private double displayHeight;
    private double anchorX;
    private double anchorY;
    private int rotation;
    private boolean blur = true;

    /** The whole texture, shown at its own size. */
    public MapImage(ResourceLocation imageLocation, int textureWidth, int textureHeight) {
        this(imageLocation, 0, 0, textureWidth, textureHeight, 0xFFFFFF, 1.0F);
    }

    /** A region of the texture, tinted and faded. */
    public MapImage(ResourceLocation imageLocation, int textureX, int textureY, int textureWidth, int textureHeight,
                    int color, float opacity) {
        this.imageLocation = imageLocation;
        this.textureX = textureX;
        this.textureY = textureY;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.color = color;
        this.opacity = opacity;
        this.displayWidth = textureWidth;
        this.displayHeight = textureHeight;
    }

    public ResourceLocation getImageLocation() {
        return imageLocation;
    }

    public int getTextureX() {
        return textureX;
    }

    public int getTextureY() {
        return textureY;
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    public int getColor() {
        return color;
    }

    public MapImage setColor(int color) {
        this.color = color;
        return this;
    }

    public float getOpacity() {
        return opacity;
    }

    public MapImage setOpacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public double getDisplayWidth() {
        return displayWidth;
    }

    public MapImage setDisplayWidth(double displayWidth) {
        this.displayWidth = displayWidth;
        return this;
    }

    public double getDisplayHeight() {
        return displayHeight;
    }

    public MapImage setDisplayHeight(double displayHeight) {
        this.displayHeight = displayHeight;
        return this;
    }

    public double getAnchorX() {
        return anchorX;
    }

    public double getAnchorY() {
        return anchorY;
    }

    /** Anchors the image at its centre. */
    public MapImage centerAnchors() {
        this.anchorX = displayWidth / 2.0;
        this.anchorY = displayHeight / 2.0;
        return this;
    }

    public int getRotation() {
        return rotation;
    }

    public MapImage setRotation(int rotation) {
        this.rotation = rotation % 360;
        return this;
    }

    public boolean isBlur() {
        return blur;
    }

    public MapImage setBlur(boolean blur) {
        this.blur = blur;
        return this;
    }
}
