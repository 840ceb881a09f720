// Stand-in for JourneyMap's MarkerOverlay: an icon at a block position, with label, zoom range and surfaces.
package journeymap.api.v2.client.display;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.TextProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class MarkerOverlay {
    private final String modId;
    private final String guid = UUID.randomUUID().toString();
    private BlockPos point;
    private MapImage icon;
    private ResourceKey<Level> dimension = Level.OVERWORLD;
    private String overlayGroupName;
    private String title;
    private String label;
    private int minZoom;
    private int maxZoom = 8;
    private int displayOrder;
    private final EnumSet<Context.UI> activeUIs = EnumSet.allOf(Context.UI.class);
    private final EnumSet<Context.MapType> activeMapTypes = EnumSet.allOf(Context.MapType.class);
    private TextProperties textProperties = new TextProperties();
    private IOverlayListener overlayListener;
    private boolean needsRerender;

    public MarkerOverlay(String modId, BlockPos point, MapImage icon) {
        this.modId = modId;
        this.point = point;
        this.icon = icon;
    }

    public String getModId() {
        return modId;
    }

    public String getGuid() {
        return guid;
    }

    public BlockPos getPoint() {
        return point;
    }

    public MarkerOverlay setPoint(BlockPos point) {
        this.point = point;
        return this;
    }

    public MapImage getIcon() {
        return icon;
    }

    public MarkerOverlay setIcon(MapImage icon) {
        this.icon = icon;
        return this;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public MarkerOverlay setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        return this;
    }

    public String getOverlayGroupName() {
        return overlayGroupName;
    }

    public MarkerOverlay setOverlayGroupName(String overlayGroupName) {
        this.overlayGroupName = overlayGroupName;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public MarkerOverlay setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public MarkerOverlay setLabel(String label) {
        this.label = label;
        return this;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public MarkerOverlay setMinZoom(int minZoom) {
        this.minZoom = minZoom;
        return this;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public MarkerOverlay setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
        return this;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public MarkerOverlay setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
        return this;
    }

    public Set<Context.UI> getActiveUIs() {
        return EnumSet.copyOf(activeUIs);
    }

    public MarkerOverlay setActiveUIs(Context.UI... uis) {
        activeUIs.clear();
        activeUIs.addAll(List.of(uis));
        return this;
    }

    public Set<Context.MapType> getActiveMapTypes() {
        return EnumSet.copyOf(activeMapTypes);
    }

    public MarkerOverlay setActiveMapTypes(Context.MapType... types) {
        activeMapTypes.clear();
        activeMapTypes.addAll(List.of(types));
        return this;
    }

    public TextProperties getTextProperties() {
        return textProperties;
    }

    public MarkerOverlay setTextProperties(TextProperties textProperties) {
        this.textProperties = textProperties;
        return this;
    }

    public IOverlayListener getOverlayListener() {
        return overlayListener;
    }

    public MarkerOverlay setOverlayListener(IOverlayListener overlayListener) {
        this.overlayListener = overlayListener;
        return this;
    }

    /** Asks the map to draw this overlay again on the next frame. */
    public void flagForRerender() {
        needsRerender = true;
    }

    public boolean needsRerender() {
        return needsRerender;
    }

    public void clearFlagForRerender() {
        needsRerender = false;
    }
}
