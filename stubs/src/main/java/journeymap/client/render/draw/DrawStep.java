// Stand-in for JourneyMap's draw step: one overlay drawn in passes.
package journeymap.client.render.draw;

public interface DrawStep {
    enum Pass { Object, Text, Tooltip }
}
