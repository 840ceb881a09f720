// Stand-in for Weather2's SceneEnhancer: a mixin target only.
package weather2.client;

public class SceneEnhancer {
    public void tickClient() {}

    public void tickClientThreaded() {}
}
