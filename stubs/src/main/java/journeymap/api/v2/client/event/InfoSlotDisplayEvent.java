// Stand-in for JourneyMap's InfoSlotDisplayEvent: where minimap info slots are shown.
package journeymap.api.v2.client.event;

public class InfoSlotDisplayEvent {
    public enum Position {
        Top, Bottom
    }
}
