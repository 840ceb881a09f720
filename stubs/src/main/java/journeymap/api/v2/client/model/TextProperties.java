// Stand-in for JourneyMap's TextProperties: how an overlay label is drawn and on which surfaces.
package journeymap.api.v2.client.model;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import journeymap.api.v2.client.display.Context;

public class TextProperties {
    private final EnumSet<Context.UI> activeUIs = EnumSet.allOf(Context.UI.class);
    private final EnumSet<Context.MapType> activeMapTypes = EnumSet.allOf(Context.MapType.class);
    private float scale = 1.0F;
    private int color = 0xFFFFFF;
    private int backgroundColor;
    private float opacity = 1.0F;
    private float backgroundOpacity = 0.5F;
    private boolean fontShadow;
    private int minZoom;
    private int maxZoom = 8;
    private int offsetX;
    private int offsetY;

    public Set<Context.UI> getActiveUIs() {
        return EnumSet.copyOf(activeUIs);
    }

    public TextProperties setActiveUIs(Context.UI... uis) {
        activeUIs.clear();
        activeUIs.addAll(List.of(uis));
        return this;
    }

    public Set<Context.MapType> getActiveMapTypes() {
        return EnumSet.copyOf(activeMapTypes);
    }

    public TextProperties setActiveMapTypes(Context.MapType... types) {
        activeMapTypes.clear();
        activeMapTypes.addAll(List.of(types));
        return this;
    }

    public float getScale() {
        return scale;
    }

    public TextProperties setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public int getColor() {
        return color;
    }

    public TextProperties setColor(int color) {
        this.color = color;
        return this;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public TextProperties setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public float getOpacity() {
        return opacity;
    }

    public TextProperties setOpacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public float getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public TextProperties setBackgroundOpacity(float backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
        return this;
    }

    public boolean hasFontShadow() {
        return fontShadow;
    }

    public TextProperties setFontShadow(boolean fontShadow) {
        this.fontShadow = fontShadow;
        return this;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public TextProperties setMinZoom(int minZoom) {
        this.minZoom = minZoom;
        return this;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public TextProperties setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
        return this;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public TextProperties setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public TextProperties setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }
}
