// Stand-in for Epic Fight's skill cast event: only its type is named here.
package yesman.epicfight.api.event.types.player;

public class SkillCastEvent {
}
