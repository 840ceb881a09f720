// Stand-in for JourneyMap's minimap Shape.
package journeymap.client.ui.minimap;

public enum Shape {
    Square, Rectangle, Circle
}
