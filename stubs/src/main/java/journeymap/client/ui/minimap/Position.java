// Stand-in for JourneyMap's minimap Position on screen.
package journeymap.client.ui.minimap;

public enum Position {
    TopRight, BottomRight, BottomLeft, TopLeft, TopCenter, Center
}
