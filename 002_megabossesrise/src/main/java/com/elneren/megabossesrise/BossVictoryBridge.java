/*
 * Connects the four bosses to the shared victory service. It registers a describer that maps each
 * boss entity type to a victory descriptor, and a resolver that maps a Kraken tentacle to its
 * owning boss. confirm reuses describe, so only recognised types are ever confirmed.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.notification.BossVictoryService;
import com.elneren.megacore.quest.QuestMarkerText;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

final class BossVictoryBridge {
    private BossVictoryBridge() {}

    static void register() {
        // The resolver returns null unless the owner is loaded, is a living KrakenEncounter and
        // lists this tentacle among its loaded tentacles.
        BossVictoryService.registerAdapter(BossVictoryBridge::describe);
        // A loaded Kraken tentacle counts as its owning boss's combat body.
        BossVictoryService.registerCombatBody(body -> body.level() instanceof ServerLevel level
                && body instanceof KrakenTentacle tentacle
                ? Optional.ofNullable(tentacle.getOwnerUUID())
                .map(level::getEntity)
                .filter(entity -> entity instanceof KrakenEncounter && entity instanceof LivingEntity)
                .map(LivingEntity.class::cast)
                .filter(boss -> ((KrakenEncounter) boss).getLoadedTentacles().stream()
                        .anyMatch(part -> part.getUUID().equals(body.getUUID())))
                .orElse(null)
                : null);
    }

    /**
     * Other entity types give null; a known boss gives an id such as megabossesrise:kraken and
     * text keyed victory.megabossesrise.kraken.
     */
    static BossVictoryService.Descriptor describe(LivingEntity body) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(body.getType());
        String key = id.equals(YetiQuest.YETI) ? "yeti"
                : id.equals(KrakenQuest.KRAKEN) ? "kraken"
                : id.equals(SirokQuest.BOSS) ? "sirok"
                : id.equals(AshlordQuest.BOSS) ? "ashlord" : null;
        return key == null ? null : new BossVictoryService.Descriptor(
                "megabossesrise:" + key, QuestMarkerText.compose("victory.megabossesrise." + key, new String[0]), "", false);
    }

    static void confirm(LivingEntity body) {
        BossVictoryService.Descriptor descriptor = describe(body);
        // Bodies that are not one of the four bosses are ignored without error.
        if (descriptor != null) BossVictoryService.confirm(body, descriptor);
    }
}
