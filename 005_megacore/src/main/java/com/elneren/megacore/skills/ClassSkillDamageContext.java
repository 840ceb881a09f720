package com.elneren.megacore.skills;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Tracks the class skill whose action is running on the current thread, so that work done inside
 * it can be attributed to that skill. Nested runs restore the outer skill afterwards.
 */
public final class ClassSkillDamageContext {
    private static final ThreadLocal<ResourceLocation> ACTIVE_SKILL = new ThreadLocal<>();

    private ClassSkillDamageContext() {
    }

    /**
     * The finally block restores the outer skill even when the action throws. When there was no
     * outer skill it removes the entry, so the thread keeps no leftover value.
     */
    public static <T> T run(ResourceLocation skillId, Supplier<T> action) {
        ResourceLocation previous = ACTIVE_SKILL.get();
        ACTIVE_SKILL.set(skillId);
        try {
            return action.get();
        } finally {
            if (previous == null) {
                ACTIVE_SKILL.remove();
            } else {
                ACTIVE_SKILL.set(previous);
            }
        }
    }

    /**
     * Returns null outside any run.
     */
    public static ResourceLocation activeSkillId() {
        return ACTIVE_SKILL.get();
    }
}
