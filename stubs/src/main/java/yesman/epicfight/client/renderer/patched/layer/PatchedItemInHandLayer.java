// Stand-in for Epic Fight's patched held-item layer: the hook target only.
package yesman.epicfight.client.renderer.patched.layer;

public class PatchedItemInHandLayer {
}
