// Stand-in for Epic Fight's SkillSlot: a named skill slot of a player patch.
package yesman.epicfight.skill;

public interface SkillSlot {
    String toString();
}
