// Stand-in for Epic Fight's PlayerPatch: battle or vanilla mode, stamina and skill slots of a player.
package yesman.epicfight.world.capabilities.entitypatch.player;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillSlot;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class PlayerPatch<T extends Player> extends LivingEntityPatch<T> {
    /**
     * A fixed maximum here; Epic Fight reads it from the player's max stamina attribute.
     */
    private static final float MAX_STAMINA = 15.0F;
    private final Map<SkillSlot, SkillContainer> skills = new HashMap<>();
    private boolean epicFightMode;
    private float stamina = MAX_STAMINA;

    public PlayerPatch(T original) {
        super(original);
    }

    public boolean isEpicFightMode() {
        return epicFightMode;
    }

    public boolean isVanillaMode() {
        return !epicFightMode;
    }

    public void toEpicFightMode(boolean synchronize) {
        // The synchronize flag is ignored here; Epic Fight sends the mode change to the other side
        // when it is set.
        epicFightMode = true;
    }

    public void toVanillaMode(boolean synchronize) {
        epicFightMode = false;
    }

    public float getStamina() {
        return stamina;
    }

    public float getMaxStamina() {
        return MAX_STAMINA;
    }

    public void setStamina(float value) {
        stamina = Math.max(0.0F, Math.min(getMaxStamina(), value));
    }

    public SkillContainer getSkill(SkillSlot slot) {
        return skills.computeIfAbsent(slot, SkillContainer::new);
    }

    /** The attack speed with the item's Epic Fight bonus added. */
    public float getModifiedAttackSpeedOfItem(yesman.epicfight.world.capabilities.item.CapabilityItem item, float baseSpeed) {
        return baseSpeed + item.attackSpeedBonus();
    }
}
