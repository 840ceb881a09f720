// Stand-in for Epic Fight's battle-mode HUD: the hook target only.
package yesman.epicfight.client.gui;

public class BattleModeGui {
}
