// Stand-in for Minecraft's TranslatableContents: a translation key with its fallback and arguments.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    /**
     * No language file is loaded: the fallback is formatted with the arguments when there is
     * one, else the key is shown with the arguments appended after spaces.
     */
    @Override
    public String plainText() {
        if (fallback != null) return format(fallback);
        // With no fallback, Minecraft uses the key itself as the pattern instead of appending the
        // arguments.
        if (args.length == 0) return key;
        StringBuilder out = new StringBuilder(key);
        for (Object arg : args) out.append(' ').append(argText(arg));
        return out.toString();
    }

    private static String argText(Object arg) {
        return arg instanceof FormattedText text ? text.getString() : String.valueOf(arg);
    }

    private String format(String pattern) {
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int last = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) {
                out.append('%');
                continue;
            }
            // Any letter after % acts as %s and an out-of-range index gives empty text; Minecraft
            // accepts only %s and %% and shows the raw pattern otherwise.
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            out.append(index >= 0 && index < args.length ? argText(args[index]) : "");
        }
        out.append(pattern.substring(last));
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents other && key.equals(other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback) * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "'" + (fallback == null ? "" : ", fallback='" + fallback + "'")
                + ", args=" + Arrays.toString(args) + "}";
    }
}
