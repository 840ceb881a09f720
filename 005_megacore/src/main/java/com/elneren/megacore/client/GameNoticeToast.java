/*
 * Shows a game notice as a vanilla advancement toast, built from a synthetic advancement with the
 * notice's icon, title and detail. The constructor builds that advancement before it picks a
 * translated heading from the notice kind. Kinds other than received, completed and victory are
 * rejected with an exception, so callers must filter them first. localizedTitle fits a title to at
 * most three wrapped lines at 125 pixels, cutting it with an ellipsis when needed.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.notification.GameNotice;
import com.elneren.megacore.quest.QuestMarkerText;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Vanilla toast chrome whose title is measured before it can overrun the card. */
public final class GameNoticeToast extends AdvancementToast {
    private final Component heading;

    public GameNoticeToast(GameNotice notice) {
        super(display(notice));
        this.heading = switch (notice.kind()) {
            case RECEIVED -> Component.translatable("notice.megacore.toast.received");
            case COMPLETED -> Component.translatable("notice.megacore.toast.completed");
            case VICTORY -> Component.translatable("notice.megacore.toast.victory");
            default -> throw new IllegalArgumentException("Not a visible milestone: " + notice.kind());
        };
    }

    public Component heading() {
        return heading;
    }

    private static AdvancementHolder display(GameNotice notice) {
        // A malformed id, an id missing from the item registry, or a registered air item all fall
        // through to the default icon below.
        ResourceLocation requestedId = ResourceLocation.tryParse(notice.icon());
        Item item = requestedId == null || !BuiltInRegistries.ITEM.containsKey(requestedId)
                ? Items.AIR : BuiltInRegistries.ITEM.get(requestedId);
        if (item == Items.AIR) {
            item = notice.victory() ? Items.NETHER_STAR : Items.BOOK;
        }
        // CHALLENGE styling is reserved for a notice that is both a victory and the first one;
        // every other notice uses TASK. All notices share the id megacore:notice.
        return Advancement.Builder.recipeAdvancement()
                .display(
                        new ItemStack(item),
                        QuestMarkerText.resolve(notice.title()),
                        QuestMarkerText.resolve(notice.detail()),
                        null,
                        notice.victory() && notice.firstVictory()
                                ? AdvancementType.CHALLENGE : AdvancementType.TASK,
                        false,
                        false,
                        true)
                .build(ResourceLocation.fromNamespaceAndPath("megacore", "notice"));
    }

    public Component localizedTitle(Component title) {
        Font font = Minecraft.getInstance().font;
        // The text is first flattened to one line of at most 512 code points, so the trimming loop
        // below has a bounded amount of work.
        String value = HudSafeLayout.boundedSingleLine(title.getString(), 512);
        if (font.split(Component.literal(value), 125).size() <= 3) {
            return Component.literal(value);
        }
        // Removes one whole code point per pass, so surrogate pairs are never split, and keeps
        // going until the text plus the ellipsis wraps to three lines or fewer, or the text is
        // empty.
        do {
            value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
        } while (!value.isEmpty()
                && font.split(Component.literal(value + "…"), 125).size() > 3);
        return Component.literal(value + "…");
    }
}
