package com.elneren.megacore.npc;

/** Body animations NPCs play while working. */
public enum NpcWorkAnimation {
    /**
     * IDLE is the default in NpcRole.workAnimation(). Constants are saved by name, so renaming one
     * breaks loading.
     */
    IDLE,
    HAMMER,
    SURVEY,
    BREW,
    MAP,
    CRAFT,
    BRUSH
}
