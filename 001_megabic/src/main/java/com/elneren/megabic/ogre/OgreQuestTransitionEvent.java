/*
 * Flattens a trace context and a transition into one immutable record and adds the quest series
 * that the stages belong to. OgreQuestTrace builds it through from, passes it to its sink and
 * formats it into a log line. Player ID, player name, captain, merchant and outpost dimension may
 * be null; all other fields are checked.
 */
package com.elneren.megabic.ogre;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

record OgreQuestTransitionEvent(
        OgreQuestTransition.Event event,
        UUID playerId,
        String playerName,
        String correlation,
        ResourceLocation questSeries,
        OgreQuestStage fromStage,
        OgreQuestStage toStage,
        OgreQuestTransition.Result result,
        OgreQuestTransition.ReasonCode reasonCode,
        OgreQuestTransition.Trigger trigger,
        OgreQuestTransition.SourceRole sourceRole,
        UUID captainId,
        UUID merchantId,
        ResourceLocation canonicalOutpostId,
        ResourceLocation canonicalOutpostDimension,
        String release,
        String version) {
    /**
     * These are the three series a stage can map to; any stage not named in seriesFor gets
     * OGRE_SERIES.
     */
    static final ResourceLocation OGRE_SERIES = ResourceLocation.fromNamespaceAndPath("megabic",
            "ogre_road");
    static final ResourceLocation OUTPOST_SERIES = ResourceLocation.fromNamespaceAndPath("megabic",
            "ogre_outpost");
    static final ResourceLocation KING_SERIES = ResourceLocation.fromNamespaceAndPath("megabic",
            "ogre_king");

    /**
     * The nullable fields are left unchecked because the server-level context has no player UUID,
     * leader, merchant or outpost dimension.
     */
    OgreQuestTransitionEvent {
        Objects.requireNonNull(event);
        Objects.requireNonNull(correlation);
        Objects.requireNonNull(questSeries);
        Objects.requireNonNull(fromStage);
        Objects.requireNonNull(toStage);
        Objects.requireNonNull(result);
        Objects.requireNonNull(reasonCode);
        Objects.requireNonNull(trigger);
        Objects.requireNonNull(sourceRole);
        Objects.requireNonNull(canonicalOutpostId);
        Objects.requireNonNull(release);
        Objects.requireNonNull(version);
    }

    /**
     * The series follows the destination stage, or the source stage when the destination is NONE.
     * Example: HEAR_TERMS to NONE gives ogre_outpost, while NONE to NONE gives ogre_road.
     */
    static OgreQuestTransitionEvent from(OgreQuestTraceContext context, OgreQuestTransition transition) {
        return new OgreQuestTransitionEvent(
                transition.event(),
                context.playerId(),
                context.playerName(),
                context.correlation(),
                seriesFor(transition.toStage() == OgreQuestStage.NONE
                        ? transition.fromStage() : transition.toStage()),
                transition.fromStage(),
                transition.toStage(),
                transition.result(),
                transition.reasonCode(),
                transition.trigger(),
                transition.sourceRole(),
                context.captainId(),
                context.merchantId(),
                context.canonicalOutpostId(),
                context.canonicalOutpostDimension(),
                context.release(),
                context.version());
    }

    /**
     * A null stage makes the switch throw NullPointerException. A stage not listed in either case,
     * NONE included, falls to OGRE_SERIES.
     */
    static ResourceLocation seriesFor(OgreQuestStage stage) {
        return switch (stage) {
            case FIND_OUTPOST, HEAR_TERMS, RETURN_TO_MERCHANT -> OUTPOST_SERIES;
            case ROYAL_TOLL, ROAD_UNDER_SEAL, BEHIND_WALL, ROYAL_DEFENCE,
                    PRICE_OF_THRONE, AFTER_CROWN, TERMINAL -> KING_SERIES;
            default -> OGRE_SERIES;
        };
    }
}
