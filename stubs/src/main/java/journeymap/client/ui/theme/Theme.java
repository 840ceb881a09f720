// Stand-in for JourneyMap's Theme: the look of its UI, here the minimap frame spec.
package journeymap.client.ui.theme;

public class Theme {
    public static class Minimap {
        /** Layout numbers of one minimap frame style. */
        public static class MinimapSpec {
            public int margin;
        }
    }
}
