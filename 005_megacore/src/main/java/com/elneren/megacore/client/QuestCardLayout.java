/*
 * Fits the quest card into an available height. It caps action lines and ingredient blocks, and
 * reports the resulting card height, which is never above the available height and otherwise at
 * least 38.
 */
package com.elneren.megacore.client;

import java.util.ArrayList;
import java.util.List;

/** Pixel math for the quest card layout. */
public record QuestCardLayout(int actionLines, List<Integer> ingredientLines, int height) {
    public static final int MAX_ACTION_LINES = 8;
    public static final int MAX_INGREDIENT_LINES = 4;
    public static final int GAP = 2;

    public static QuestCardLayout fit(
            int lineHeight,
            int availableHeight,
            int measuredActionLines,
            List<Integer> measuredIngredients
    ) {
        int line = Math.max(1, lineHeight);
        int advance = line + GAP;
        int fixed = 7 + line + 4 + 7;
        int capacity = Math.max(0, (availableHeight - fixed + GAP) / advance);
        int action = Math.min(Math.min(Math.max(0, measuredActionLines), MAX_ACTION_LINES), capacity);
        int used = action == 0 ? fixed : fixed + action * advance - GAP;
        ArrayList<Integer> ingredients = new ArrayList<>();
        for (int measured : measuredIngredients) {
            int lines = Math.min(Math.max(1, measured), MAX_INGREDIENT_LINES);
            int next = GAP + lines * advance;
            if (used + next > availableHeight) {
                break;
            }
            ingredients.add(lines);
            used += next;
        }
        return new QuestCardLayout(action, List.copyOf(ingredients), Math.min(availableHeight, Math.max(38, used)));
    }
}
