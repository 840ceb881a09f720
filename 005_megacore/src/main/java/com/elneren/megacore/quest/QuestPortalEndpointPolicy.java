/*
 * Side-effect-free decisions about a portal endpoint that already exists. Callers pass in whether
 * it is materialized, and nothing here looks at the world. retainOnFirstActivation and select
 * return nothing usable for a null or unmaterialized endpoint. shouldRecoverEntry asks whether an
 * entry portal has to be found again.
 */
package com.elneren.megacore.quest;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Pure lifetime and routing rules for already-materialized quest portals. */
public final class QuestPortalEndpointPolicy {
    private QuestPortalEndpointPolicy() {}

    /**
     * True only for a materialized endpoint whose role leaves the instance and whose target
     * dimension passes exitStep.contains. A null endpoint or a null exitStep gives false.
     */
    public static boolean retainOnFirstActivation(
            @Nullable QuestPortalEndpoint endpoint,
            @Nullable QuestExitStepDefinition exitStep,
            boolean materialized) {
        return endpoint != null
                && materialized
                && endpoint.role().leavesInstance()
                && exitStep != null
                && exitStep.contains(endpoint.target().dimension());
    }

    public static Optional<QuestPortalEndpoint> select(
            @Nullable QuestPortalEndpoint endpoint,
            boolean entryObjective,
            @Nullable ResourceLocation expectedEntryBlock,
            boolean exitStage,
            ResourceLocation currentDimension,
            boolean materialized) {
        // An endpoint is offered only if it is materialized and lies in the current dimension.
        // ENTRY endpoints also need an entry objective and a block id equal to expectedEntryBlock.
        // Every other role needs the exit stage and a role that leaves the instance.
        if (endpoint == null
                || !materialized
                || !endpoint.target().dimension().equals(currentDimension)) {
            return Optional.empty();
        }
        if (endpoint.role() == PortalEndpointRole.ENTRY) {
            return entryObjective && endpoint.portalBlock().equals(expectedEntryBlock)
                    ? Optional.of(endpoint) : Optional.empty();
        }
        return exitStage && endpoint.role().leavesInstance()
                ? Optional.of(endpoint) : Optional.empty();
    }

    public static boolean shouldRecoverEntry(
            @Nullable QuestPortalEndpoint endpoint,
            boolean entryObjective,
            @Nullable ResourceLocation expectedEntryBlock,
            boolean materialized) {
        // Recovery is asked for only during an entry objective with a known expected block. It
        // applies when the endpoint is missing, unmaterialized, not ENTRY, or made of a different
        // block. Unlike select, the dimension is not compared.
        return entryObjective
                && expectedEntryBlock != null
                && (endpoint == null
                || !materialized
                || endpoint.role() != PortalEndpointRole.ENTRY
                || !expectedEntryBlock.equals(endpoint.portalBlock()));
    }
}
