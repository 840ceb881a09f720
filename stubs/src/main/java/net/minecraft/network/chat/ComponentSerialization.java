// Stand-in for Minecraft's ComponentSerialization: component codecs (JSON text form and network form).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.ArrayList;
import java.util.List;

public final class ComponentSerialization {
    /**
     * JSON form: {"text"|"translate"(+"fallback","with")|"keybind", style keys "color", "bold",
     * "italic", "underlined", "strikethrough", "obfuscated", "insertion", "extra":[siblings]};
     * a bare string is a literal and an array is a component with siblings.
     */
    public static final Codec<Component> CODEC = new Codec<>() {
        // Only the JSON form read by Gson is understood; Minecraft's codec also handles score,
        // selector and NBT contents and click and hover events.
        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(Pair.of(fromJson(ops.convertTo(JsonOps.INSTANCE, input)), input));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Invalid component: " + e.getMessage());
            }
        }

        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, toJson(input)));
        }

        @Override
        public String toString() {
            return "Component";
        }
    };

    /**
     * Sends the component as a JSON string of at most 262144 characters, whereas Minecraft's
     * network codec writes it as NBT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buffer, component) -> buffer.writeUtf(toJson(component).toString(), 262144),
            buffer -> fromJson(JsonParser.parseString(buffer.readUtf(262144))));

    private ComponentSerialization() {
    }

    static JsonElement toJson(Component component) {
        JsonObject json = new JsonObject();
        switch (component.getContents()) {
            case TranslatableContents t -> {
                json.addProperty("translate", t.getKey());
                if (t.getFallback() != null) json.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.getArgs()) {
                        if (arg instanceof Component c) with.add(toJson(c));
                        else if (arg instanceof Number n) with.add(n);
                        else if (arg instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(arg));
                    }
                    json.add("with", with);
                }
            }
            case KeybindContents k -> json.addProperty("keybind", k.name());
            default -> json.addProperty("text", component.getContents().plainText());
        }
        // Only these seven style values are written, because this stub's Style holds no click or
        // hover event, font or shadow colour.
        Style style = component.getStyle();
        if (style.color != null) json.addProperty("color", style.color);
        if (style.bold != null) json.addProperty("bold", style.bold);
        if (style.italic != null) json.addProperty("italic", style.italic);
        if (style.underlined != null) json.addProperty("underlined", style.underlined);
        if (style.strikethrough != null) json.addProperty("strikethrough", style.strikethrough);
        if (style.obfuscated != null) json.addProperty("obfuscated", style.obfuscated);
        if (style.insertion != null) json.addProperty("insertion", style.insertion);
        if (!component.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component sibling : component.getSiblings()) extra.add(toJson(sibling));
            json.add("extra", extra);
        }
        return json;
    }

    static MutableComponent fromJson(JsonElement json) {
        if (json instanceof JsonPrimitive p) return Component.literal(p.getAsString());
        if (json instanceof JsonArray array) {
            if (array.isEmpty()) throw new IllegalArgumentException("Empty component array");
            MutableComponent first = fromJson(array.get(0));
            for (int i = 1; i < array.size(); i++) first.append(fromJson(array.get(i)));
            return first;
        }
        if (!(json instanceof JsonObject object)) throw new IllegalArgumentException("Not a component: " + json);
        MutableComponent component;
        if (object.has("text")) {
            component = Component.literal(object.get("text").getAsString());
        } else if (object.has("translate")) {
            List<Object> args = new ArrayList<>();
            if (object.has("with")) {
                for (JsonElement arg : object.getAsJsonArray("with")) {
                    if (arg instanceof JsonPrimitive p) {
                        args.add(p.isNumber() ? number(p) : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString());
                    } else {
                        args.add(fromJson(arg));
                    }
                }
            }
            String fallback = object.has("fallback") ? object.get("fallback").getAsString() : null;
            component = MutableComponent.create(new TranslatableContents(object.get("translate").getAsString(), fallback,
                    args.toArray()));
        } else if (object.has("keybind")) {
            component = MutableComponent.create(new KeybindContents(object.get("keybind").getAsString()));
        } else {
            component = MutableComponent.create(PlainTextContents.EMPTY);
        }
        component.setStyle(new Style(
                object.has("color") ? object.get("color").getAsString() : null,
                flag(object, "bold"), flag(object, "italic"), flag(object, "underlined"),
                flag(object, "strikethrough"), flag(object, "obfuscated"),
                object.has("insertion") ? object.get("insertion").getAsString() : null));
        if (object.has("extra")) {
            for (JsonElement sibling : object.getAsJsonArray("extra")) component.append(fromJson(sibling));
        }
        return component;
    }

    private static Number number(JsonPrimitive p) {
        java.math.BigDecimal value = p.getAsBigDecimal();
        try {
            long l = value.longValueExact();
            return (int) l == l ? (Number) (int) l : (Number) l;
        } catch (ArithmeticException e) {
            return value.doubleValue();
        }
    }

    private static Boolean flag(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsBoolean() : null;
    }
}
