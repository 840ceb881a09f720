// Stand-in for Minecraft's GoalSelector: runs the usable goals, one running goal per priority.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public void removeGoal(Goal goal) {
        goals.removeIf(w -> {
            if (w.getGoal() != goal) return false;
            if (w.isRunning()) w.stop();
            return true;
        });
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        goals.removeIf(w -> {
            if (!filter.test(w.getGoal())) return false;
            if (w.isRunning()) w.stop();
            return true;
        });
    }

    /** The goals in priority order (a copy, so callers may stop goals while reading it). */
    public java.util.Set<WrappedGoal> getAvailableGoals() { return new java.util.LinkedHashSet<>(goals); }

    public void tick() {
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (w.isRunning() && !w.getGoal().canContinueToUse()) w.stop();
        }
        for (WrappedGoal w : new ArrayList<>(goals)) {
            // Flags go unchecked, so every usable goal starts, while Minecraft lets one goal hold
            // each flag.
            if (!w.isRunning() && w.getGoal().canUse()) w.start();
        }
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (w.isRunning()) w.getGoal().tick();
        }
    }
}
