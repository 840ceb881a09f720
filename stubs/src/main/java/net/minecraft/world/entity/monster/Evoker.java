// Stand-in for Minecraft's Evoker: a spell-casting illager.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Evoker extends Monster {
    public Evoker(EntityType<? extends Evoker> type, Level level) {
        super(type, level);
    }

    /** An evoker casts its two spells at its target: fangs, and summoning vexes. */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(4, new EvokerSummonSpellGoal());
        goalSelector.addGoal(5, new EvokerAttackSpellGoal());
    }

    /** A spell cast at a living target, again once its cooldown (ticks) has passed. */
    abstract class SpellGoal extends net.minecraft.world.entity.ai.goal.Goal {
        private final int cooldown;
        private int nextCast;

        SpellGoal(int cooldown) {
            this.cooldown = cooldown;
        }

        boolean ready() {
            return getTarget() != null && getTarget().isAlive() && tickCount >= nextCast;
        }

        @Override
        public boolean canContinueToUse() {
            return false;
        }

        @Override
        public void start() {
            nextCast = tickCount + cooldown;
        }
    }

    /** Summons vexes to fight the target. */
    class EvokerSummonSpellGoal extends SpellGoal {
        EvokerSummonSpellGoal() {
            super(340);
        }

        @Override
        public boolean canUse() {
            return ready();
        }
    }

    /** Raises fangs under the target. */
    class EvokerAttackSpellGoal extends SpellGoal {
        EvokerAttackSpellGoal() {
            super(100);
        }

        @Override
        public boolean canUse() {
            return ready();
        }
    }
}
