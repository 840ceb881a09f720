/*
 * Builds tooltip lines for a mob effect: a header with name, level and duration, then the
 * category, a description, and one line per nonzero attribute modifier. wrap splits each line to
 * the width EffectTooltipLayout allows and rebuilds the pieces so their styles survive. The
 * description key prefers this mod's own namespace before falling back to common suffix and prefix
 * conventions on the effect's translation id.
 */
package com.elneren.megahud.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.StringSplitter;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public final class PlayerEffectTooltip {
    private PlayerEffectTooltip() {}

    /**
     * Example: id foo:bar/baz becomes description.megahud.foo.bar.baz.
     */
    static String descriptionKey(ResourceLocation id) {
        return "description.megahud." + id.getNamespace()
                + "." + id.getPath().replace('/', '.');
    }

    static String resolveDescription(ResourceLocation id,
                                     String nativeId, Language language) {
        String owned = descriptionKey(id);
        if (language.has(owned)) {
            return owned;
        }
        // The fallbacks are tried in this order. Null means no key exists, and the caller then
        // shows the unknown-effect line.
        for (String key : List.of(
                nativeId + ".description",
                nativeId + ".desc",
                "description." + nativeId)) {
            if (language.has(key)) {
                return key;
            }
        }
        return null;
    }

    static List<Component> header(MobEffectInstance instance, float tickRate) {
        MutableComponent name = instance.getEffect().value()
                .getDisplayName().copy();
        // Amplifier 0 is level 1 and gets no suffix. Levels 2 to 10 use enchantment.level keys,
        // and higher levels print the plain number.
        if (instance.getAmplifier() > 0) {
            int level = instance.getAmplifier() + 1;
            name.append(" ").append(level <= 10
                    ? Component.translatable("enchantment.level." + level)
                    : Component.literal(Integer.toString(level)));
        }
        // A mutable list, because appendDescription adds lines to it.
        return new ArrayList<>(List.of(name,
                MobEffectUtil.formatDuration(instance, 1.0f, tickRate)));
    }

    static void appendDescription(List<Component> lines,
                                  MobEffectInstance instance) {
        MobEffect effect = instance.getEffect().value();
        MobEffectCategory category = effect.getCategory();
        lines.add(Component.translatable(
                "hud.megahud.effect.category."
                        + category.name().toLowerCase(Locale.ROOT))
                .withStyle(category.getTooltipFormatting()));
        // An effect holder without a registry key gets no description lookup and falls to the
        // unknown line.
        ResourceLocation id = instance.getEffect().unwrapKey()
                .map(key -> key.location()).orElse(null);
        String key = id == null ? null : resolveDescription(
                id, effect.getDescriptionId(), Language.getInstance());
        if (key != null) {
            lines.add(Component.translatable(key)
                    .withStyle(ChatFormatting.GRAY));
        } else {
            lines.add(Component.translatable("hud.megahud.effect.unknown")
                    .withStyle(ChatFormatting.GRAY));
        }
        // Zero amounts are skipped. ADD_VALUE amounts show as given, and the other operations are
        // scaled by 100, e.g. -0.15 shows as 15 under the take key. The sign picks the key, and
        // the absolute value fills it.
        effect.createModifiers(instance.getAmplifier(), (attribute, modifier) -> {
            double amount = modifier.amount();
            if (amount == 0.0) {
                return;
            }
            double displayed = modifier.operation()
                    == AttributeModifier.Operation.ADD_VALUE
                    ? amount : amount * 100.0;
            String sign = amount > 0.0 ? "plus" : "take";
            lines.add(Component.translatable(
                    "attribute.modifier." + sign + "."
                            + modifier.operation().id(),
                    ItemAttributeModifiers.ATTRIBUTE_MODIFIER_FORMAT
                            .format(Math.abs(displayed)),
                    Component.translatable(attribute.value().getDescriptionId()))
                    .withStyle(ChatFormatting.GRAY));
        });
    }

    static List<Component> full(MobEffectInstance instance, float tickRate) {
        List<Component> lines = header(instance, tickRate);
        appendDescription(lines, instance);
        return lines;
    }

    static List<Component> wrap(List<Component> lines, int screenWidth) {
        return wrap(lines, screenWidth, Minecraft.getInstance()
                .font.getSplitter());
    }

    /**
     * Each split piece is rebuilt by visiting its styled segments into literal components.
     * Returning Optional.empty keeps the visit going, so every segment keeps its own style.
     */
    static List<Component> wrap(List<Component> lines, int screenWidth,
                                StringSplitter splitter) {
        ArrayList<Component> result = new ArrayList<>();
        for (Component line : lines) {
            for (FormattedText part : splitter.splitLines(line,
                    EffectTooltipLayout.textWidth(screenWidth), line.getStyle())) {
                MutableComponent component = Component.empty();
                part.visit((style, text) -> {
                    component.append(Component.literal(text).setStyle(style));
                    return Optional.empty();
                }, line.getStyle());
                result.add(component);
            }
        }
        return result;
    }
}
