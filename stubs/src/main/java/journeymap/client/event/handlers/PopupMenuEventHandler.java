// Stand-in for JourneyMap's map popup menu handler: the hook target only.
package journeymap.client.event.handlers;

public class PopupMenuEventHandler {
}
