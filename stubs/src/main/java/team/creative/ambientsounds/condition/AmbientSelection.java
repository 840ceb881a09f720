// Stand-in for Ambient Sounds' condition selection: the volume a passed condition chain allows.
package team.creative.ambientsounds.condition;

public class AmbientSelection {
    public double volume;

    public AmbientSelection(double volume) {
        this.volume = volume;
    }
}
