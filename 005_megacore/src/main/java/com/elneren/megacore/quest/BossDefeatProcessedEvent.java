package com.elneren.megacore.quest;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** Event carrying the body of a boss whose defeat has been processed. */
public final class BossDefeatProcessedEvent extends Event {
    /**
     * Holds the body reference as given, not a copy.
     */
    private final LivingEntity body;

    public BossDefeatProcessedEvent(LivingEntity body) { this.body = body; }

    public LivingEntity body() { return body; }
}
