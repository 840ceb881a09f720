// Stand-in for Ambient Sounds' time condition: a factor of how well the current time fits.
package team.creative.ambientsounds.condition;

import team.creative.ambientsounds.environment.AmbientEnvironment;

public class AmbientTime {
    public boolean night;

    public double value(AmbientEnvironment env) {
        return env.night == night ? 1.0D : 0.0D;
    }
}
