// Stand-in for Curios' event handler: the hook target only.
package top.theillusivec4.curios.common.event;

public class CuriosEventHandler {
}
