// Stand-in for JourneyMap's file handler: where map caches are kept.
package journeymap.client.io;

public class FileHandler {
}
