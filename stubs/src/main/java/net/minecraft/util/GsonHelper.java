// Stand-in for Minecraft's GsonHelper (typed JSON member reads): only the members this project calls.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    private static JsonElement required(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null) {
            throw new JsonSyntaxException("Missing " + key);
        }
        return element;
    }

    public static String convertToString(JsonElement element, String name) {
        if (element instanceof JsonPrimitive primitive && !primitive.isJsonNull()) {
            return primitive.getAsString();
        }
        // Error messages here print the element itself, where Minecraft's helper names the
        // element's JSON type.
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + element);
    }

    public static JsonObject convertToJsonObject(JsonElement element, String name) {
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + element);
    }

    private static JsonArray convertToJsonArray(JsonElement element, String name) {
        if (element != null && element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + element);
    }

    private static JsonPrimitive primitive(JsonElement element, String name, String kind) {
        if (element instanceof JsonPrimitive primitive) {
            return primitive;
        }
        throw new JsonSyntaxException("Expected " + name + " to be a " + kind + ", was " + element);
    }

    public static String getAsString(JsonObject json, String key) {
        return convertToString(required(json, key), key);
    }

    public static String getAsString(JsonObject json, String key, String fallback) {
        return json.has(key) ? convertToString(json.get(key), key) : fallback;
    }

    public static boolean getAsBoolean(JsonObject json, String key) {
        JsonPrimitive value = primitive(required(json, key), key, "Boolean");
        // Only real JSON booleans pass here; Minecraft's helper takes any primitive and lets Gson
        // convert it, so a string such as "true" reads there but throws here.
        if (!value.isBoolean()) {
            throw new JsonSyntaxException("Expected " + key + " to be a Boolean, was " + value);
        }
        return value.getAsBoolean();
    }

    public static boolean getAsBoolean(JsonObject json, String key, boolean fallback) {
        return json.has(key) ? getAsBoolean(json, key) : fallback;
    }

    private static Number number(JsonObject json, String key) {
        JsonPrimitive value = primitive(required(json, key), key, "number");
        if (!value.isNumber()) {
            throw new JsonSyntaxException("Expected " + key + " to be a number, was " + value);
        }
        return value.getAsNumber();
    }

    public static int getAsInt(JsonObject json, String key) {
        return number(json, key).intValue();
    }

    public static int getAsInt(JsonObject json, String key, int fallback) {
        return json.has(key) ? getAsInt(json, key) : fallback;
    }

    public static double getAsDouble(JsonObject json, String key) {
        return number(json, key).doubleValue();
    }

    public static double getAsDouble(JsonObject json, String key, double fallback) {
        return json.has(key) ? getAsDouble(json, key) : fallback;
    }

    public static float getAsFloat(JsonObject json, String key) {
        return number(json, key).floatValue();
    }

    public static float getAsFloat(JsonObject json, String key, float fallback) {
        return json.has(key) ? getAsFloat(json, key) : fallback;
    }

    public static JsonArray getAsJsonArray(JsonObject json, String key) {
        return convertToJsonArray(required(json, key), key);
    }

    public static JsonArray getAsJsonArray(JsonObject json, String key, JsonArray fallback) {
        return json.has(key) ? getAsJsonArray(json, key) : fallback;
    }

    public static JsonObject getAsJsonObject(JsonObject json, String key) {
        return convertToJsonObject(required(json, key), key);
    }

    public static JsonObject getAsJsonObject(JsonObject json, String key, JsonObject fallback) {
        return json.has(key) ? getAsJsonObject(json, key) : fallback;
    }
}
