// Stand-in for JourneyMap's waypoint teleport command: the hook target only.
package journeymap.client.command;

public class CmdTeleportWaypoint {
}
