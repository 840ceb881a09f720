// Stand-in for JourneyMap's RenderSpec: which chunks around the player get mapped.
package journeymap.client.task.multi;

public class RenderSpec {
    public enum RevealShape {
        Square, Circle
    }
}
