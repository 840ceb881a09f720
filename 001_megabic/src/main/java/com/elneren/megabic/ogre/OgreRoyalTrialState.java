/*
 * Immutable snapshot of the three royal trials: one position per trial kind, a bitmask of
 * completed trials and whether the audience is ready. Each kind's ordinal is both its bit in the
 * mask and its index in the position list. Reordering the enum constants therefore changes what
 * saved masks and position lists mean.
 */
package com.elneren.megabic.ogre;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

record OgreRoyalTrialState(List<BlockPos> positions, int completedMask, boolean audienceReady) {
    private static final int REQUIRED_MASK = 0b111;

    /**
     * Takes an unmodifiable copy of the positions, requires exactly one position per kind, and
     * drops mask bits above the three trials, so 0b1011 becomes 0b011.
     */
    OgreRoyalTrialState {
        positions = List.copyOf(positions);
        if (positions.size() != Kind.values().length) {
            throw new IllegalArgumentException("Expected exactly three royal trial positions");
        }
        completedMask &= REQUIRED_MASK;
    }

    /**
     * Counts set bits; after the constructor's masking the result is 0 to 3.
     */
    int completedCount() {
        return Integer.bitCount(completedMask);
    }

    boolean completed(Kind kind) {
        return (completedMask & 1 << kind.ordinal()) != 0;
    }

    BlockPos position(Kind kind) {
        return positions.get(kind.ordinal());
    }

    /**
     * Each kind carries its objective row id, translation key and waypoint marker texture.
     */
    enum Kind {
        MAGE("mage", "quest.megabic.ogre_king_04.trial.mage",
                ResourceLocation.parse("kingsandmonsters:textures/item/bogfume_charm.png")),
        BRUTE("brute", "quest.megabic.ogre_king_04.trial.brute",
                ResourceLocation.parse("kingsandmonsters:textures/item/brute_heart.png")),
        CAPTAIN("captain", "quest.megabic.ogre_king_04.trial.captain",
                ResourceLocation.parse("kingsandmonsters:textures/item/ogre_kings_club.png"));

        private final String id;
        private final String translationKey;
        private final ResourceLocation markerTexture;

        Kind(String id, String translationKey, ResourceLocation markerTexture) {
            this.id = id;
            this.translationKey = translationKey;
            this.markerTexture = markerTexture;
        }

        String id() {
            return id;
        }

        String translationKey() {
            return translationKey;
        }

        ResourceLocation markerTexture() {
            return markerTexture;
        }
    }
}
