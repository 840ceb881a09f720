package com.elneren.megacore.quest;

import com.elneren.megacore.network.QuestGuidancePayload;

/**
 * Keeps the newer guidance snapshot by epoch, then revision; a differing snapshot with the same epoch and
 * revision does not replace the current one.
 */
public final class QuestGuidanceRevisionReducer {
    private QuestGuidanceRevisionReducer() {
    }

    public static QuestGuidancePayload apply(
            QuestGuidancePayload current,
            QuestGuidancePayload incoming) {
        // Epoch decides first: epoch 2 revision 1 beats epoch 1 revision 9.
        if (incoming.epoch() < current.epoch()
                || (incoming.epoch() == current.epoch() && incoming.revision() < current.revision())) {
            return current;
        }
        // Same epoch and revision with different content keeps the current snapshot, so the first
        // one received wins.
        if (incoming.epoch() == current.epoch()
                && incoming.revision() == current.revision()
                && !incoming.equals(current)) {
            return current;
        }
        return incoming;
    }
}
