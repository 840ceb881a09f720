// Stand-in for Epic Fight's server-bound payload handler: the hook target only.
package yesman.epicfight.network;

public interface EpicFightServerBoundPayloadHandler {
}
