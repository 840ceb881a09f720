// Stand-in helper for Minecraft's tag printing: writes a tag as SNBT text that TagParser reads back.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class SnbtWriter {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private SnbtWriter() {
    }

    static String write(Tag tag) {
        StringBuilder out = new StringBuilder();
        append(out, tag);
        return out.toString();
    }

    static String quote(String text) {
        // Single quotes are used only when the text has a double quote and no single quote.
        // Minecraft instead takes the quote opposite to the first quote character it meets, so
        // text holding both kinds is quoted differently here.
        char q = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder out = new StringBuilder().append(q);
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == q) out.append('\\');
            out.append(c);
        }
        return out.append(q).toString();
    }

    private static void append(StringBuilder out, Tag tag) {
        switch (tag) {
            case ByteTag b -> out.append(b.getAsByte()).append('b');
            case ShortTag s -> out.append(s.getAsShort()).append('s');
            case IntTag i -> out.append(i.getAsInt());
            case LongTag l -> out.append(l.getAsLong()).append('L');
            case FloatTag f -> out.append(f.getAsFloat()).append('f');
            case DoubleTag d -> out.append(d.getAsDouble()).append('d');
            case StringTag s -> out.append(quote(s.getAsString()));
            // Byte array elements get a lowercase b suffix here, while Minecraft's printer writes
            // an uppercase B.
            case ByteArrayTag a -> array(out, "B", a, "b");
            case IntArrayTag a -> array(out, "I", a, "");
            case LongArrayTag a -> array(out, "L", a, "L");
            case ListTag list -> {
                out.append('[');
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) out.append(',');
                    append(out, list.get(i));
                }
                out.append(']');
            }
            case CompoundTag compound -> {
                out.append('{');
                List<String> keys = new ArrayList<>(compound.getAllKeys());
                Collections.sort(keys);
                boolean first = true;
                for (String key : keys) {
                    if (!first) out.append(',');
                    first = false;
                    out.append(SIMPLE_KEY.matcher(key).matches() ? key : quote(key)).append(':');
                    append(out, compound.get(key));
                }
                out.append('}');
            }
            default -> out.append("END");
        }
    }

    private static void array(StringBuilder out, String prefix, CollectionTag<? extends NumericTag> tag, String suffix) {
        out.append('[').append(prefix).append(';');
        for (int i = 0; i < tag.size(); i++) {
            if (i > 0) out.append(',');
            out.append(tag.get(i).getAsNumber()).append(suffix);
        }
        out.append(']');
    }
}
