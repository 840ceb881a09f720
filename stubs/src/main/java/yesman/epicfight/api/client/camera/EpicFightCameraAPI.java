// Stand-in for Epic Fight's camera API: the hook target only.
package yesman.epicfight.api.client.camera;

public class EpicFightCameraAPI {
}
