/*
 * A nest counts as the recovery-quest target only when it is active and its lineage equals a
 * non-null expected lineage.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megadragons.content.DragonLineage;

/** Pure eligibility rule for recovery-quest egg-nest markers. */
final class DragonEggQuestTargetPolicy
{
    private DragonEggQuestTargetPolicy()
    {
    }

    static boolean eligible(DragonLineage expectedLineage, DragonLineage actualLineage, boolean active)
    {
        return expectedLineage != null && expectedLineage == actualLineage && active;
    }
}
