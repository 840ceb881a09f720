// Stand-in for Epic Fight's SkillContainer: one slot of a player patch and whether it is disabled.
package yesman.epicfight.skill;

public class SkillContainer {
    private final SkillSlot slot;
    private boolean disabled;

    public SkillContainer(SkillSlot slot) {
        this.slot = slot;
    }

    public SkillSlot getSlot() {
        return slot;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
