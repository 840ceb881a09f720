// Stand-in for JourneyMap's minimap Orientation.
package journeymap.client.ui.minimap;

public enum Orientation {
    North, OldNorth, PlayerHeading
}
