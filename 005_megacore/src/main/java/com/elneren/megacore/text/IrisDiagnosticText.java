/*
 * Rewrites two shader-load failure messages. A component that is translatable with either
 * load-failure key is rebuilt with the same contents and style, and its children are copied
 * across, with any literal "Copy Info" child replaced by a translatable label. Any other component
 * is returned unchanged.
 */
package com.elneren.megacore.text;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class IrisDiagnosticText {
    private IrisDiagnosticText() {
    }

    public static Component localize(Component source) {
        if (!(source.getContents() instanceof TranslatableContents translation)
                || (!translation.getKey().equals("iris.load.failure.shader")
                && !translation.getKey().equals("iris.load.failure.generic"))) {
            return source;
        }
        MutableComponent result = source.plainCopy().setStyle(source.getStyle());
        for (var sibling : source.getSiblings()) {
            if (sibling.getContents() instanceof PlainTextContents text && text.text().equals("Copy Info")) {
                // The new label keeps the replaced child's style and takes over that child's own
                // children.
                var label = Component.translatable("native.megacore.iris.copy_info").setStyle(sibling.getStyle());
                sibling.getSiblings().forEach(label::append);
                result.append(label);
            } else {
                result.append(sibling);
            }
        }
        return result;
    }
}
