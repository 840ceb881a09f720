// Stand-in for Epic Fight's SkillSlots: only the slots this project names.
package yesman.epicfight.skill;

public enum SkillSlots implements SkillSlot {
    COMBO_ATTACKS,
    GUARD,
    DODGE,
    WEAPON_INNATE,
    MOVER,
    IDENTITY
}
