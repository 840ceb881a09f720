// Stand-in for Epic Fight's SkillContainer: one slot of a player patch and whether it is disabled.
package yesman.epicfight.skill;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.types.ComboAttackAnimation;
import yesman.epicfight.api.event.types.player.SkillCastEvent;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

public class SkillContainer {
    /** The basic attack combo; items carry no Epic Fight data here, so every held item swings this one. */
    private static final List<AnimationAccessor<ComboAttackAnimation>> COMBO =
            List.of(Animations.GREATSWORD_AUTO1, Animations.GREATSWORD_AUTO2);
    private final SkillSlot slot;
    private boolean disabled;
    private int comboStep;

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

    /** Usable when not disabled and the player's state allows a skill (not stunned). */
    public boolean canUse(PlayerPatch<?> playerPatch, SkillCastEvent event) {
        return !isDisabled() && playerPatch.getEntityState().canUseSkill();
    }

    /**
     * The server's answer to the client's cast request for this slot. The combo attack slot, in battle mode and
     * with no animation playing, plays the next attack of the combo, which hurts what it reaches as it plays.
     */
    public boolean requestCasting(ServerPlayerPatch playerPatch, CompoundTag args) {
        if (!canUse(playerPatch, new SkillCastEvent())) return false;
        if (slot != SkillSlots.COMBO_ATTACKS || !playerPatch.isEpicFightMode() || playerPatch.getPlayingAnimation() != null) {
            return false;
        }
        playerPatch.playAnimationSynchronized(COMBO.get(comboStep++ % COMBO.size()), 0.0F);
        return true;
    }
}
