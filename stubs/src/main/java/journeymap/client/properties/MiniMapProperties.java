// Stand-in for JourneyMap's MiniMapProperties: one minimap preset's settings; its pixel size follows the screen height.
package journeymap.client.properties;

import journeymap.api.v2.client.event.InfoSlotDisplayEvent;
import journeymap.client.ui.minimap.Orientation;
import journeymap.client.ui.minimap.Position;
import journeymap.client.ui.minimap.Shape;
import journeymap.common.properties.config.ConfigField;

import net.minecraft.client.Minecraft;

/**
 * Keeps the preset's settings and active flag in memory only, with nothing read from or written to
 * a config file, unlike JourneyMap's properties, which persist.
 */
public class MiniMapProperties extends InGameMapProperties {
    public final ConfigField<Boolean> enabled = new ConfigField<>(true);
    public final ConfigField<Shape> shape = new ConfigField<>(Shape.Circle);
    public final ConfigField<Integer> sizePercent = new ConfigField<>(30);
    public final ConfigField<Position> position = new ConfigField<>(Position.TopRight);
    public final ConfigField<Orientation> orientation = new ConfigField<>(Orientation.PlayerHeading);
    public final ConfigField<Boolean> showCompass = new ConfigField<>(true);
    public final ConfigField<Boolean> showReticle = new ConfigField<>(true);
    public final ConfigField<Integer> frameAlpha = new ConfigField<>(100);
    public final ConfigField<Integer> terrainAlpha = new ConfigField<>(100);
    public final ConfigField<String> info1Label = new ConfigField<>("jm.theme.labelsource.blank");
    public final ConfigField<String> info2Label = new ConfigField<>("jm.theme.labelsource.blank");
    public final ConfigField<String> info3Label = new ConfigField<>("jm.theme.labelsource.blank");
    public final ConfigField<String> info4Label = new ConfigField<>("jm.theme.labelsource.blank");
    public final ConfigField<InfoSlotDisplayEvent.Position> info1LabelPosition = new ConfigField<>(InfoSlotDisplayEvent.Position.Top);
    public final ConfigField<InfoSlotDisplayEvent.Position> info2LabelPosition = new ConfigField<>(InfoSlotDisplayEvent.Position.Top);
    public final ConfigField<InfoSlotDisplayEvent.Position> info3LabelPosition = new ConfigField<>(InfoSlotDisplayEvent.Position.Bottom);
    public final ConfigField<Float> infoSlotAlpha = new ConfigField<>(0.7F);
    public final ConfigField<Float> infoSlotFontScale = new ConfigField<>(1.0F);
    private final int id;
    private boolean active;

    public MiniMapProperties(int id) {
        this.id = id;
        this.active = id == 1;
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Side length in screen pixels: sizePercent of the window height. */
    public int getSize() {
        return (int) Math.max(64, Minecraft.getInstance().getWindow().getScreenHeight() * sizePercent.get() / 100.0);
    }
}
