// Stand-in for JourneyMap's full-screen map interface: only its type is named here.
package journeymap.api.v2.client.fullscreen;

public interface IFullscreen {
}
