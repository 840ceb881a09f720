/*
 * Loads a JSON policy from the classpath once, checks its layout strictly, and turns its common
 * and client sections into ordered lists of typed settings. Each setting is paired with a runtime
 * category and field. The lists are then replayed through a caller-supplied writer. During load,
 * alias maps from runtimeAliases rename categories and fields, and each alias is recorded as it is
 * consumed. A load fails if any alias goes unused, or if two settings reach the same runtime path.
 * Every failure is an IllegalStateException with a shared message prefix, and JSON or number
 * errors are wrapped as malformed JSON.
 */
package com.elneren.megadragons.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class IceAndFireIsolationPolicy {
    /**
     * Starts with a slash so Class.getResourceAsStream resolves it from the classpath root instead
     * of this class's package.
     */
    static final String RESOURCE_PATH = "/megadragons/isolation/iceandfire_policy.json";
    /**
     * The only schema number load accepts; any other value in the file is rejected.
     */
    private static final int SCHEMA = 1;
    /**
     * requireExactKeys compares with Set.equals, so a missing key and an extra key both fail the
     * load.
     */
    private static final Set<String> ROOT_KEYS = Set.of(
            "schema", "dependency", "common", "client", "runtimeAliases");
    private static final Set<String> DEPENDENCY_KEYS = Set.of("modId", "version");
    private static final Set<String> ALIAS_KEYS = Set.of(
            "commonCategories", "commonFields", "clientFields");
    /**
     * Built during class initialization, so a missing or invalid resource surfaces as an
     * initializer error on first use of this class. It must stay below the key sets: static fields
     * initialize in textual order, and loadRequired reads them.
     */
    private static final IceAndFireIsolationPolicy CURRENT = loadRequired();

    private final Dependency dependency;
    /**
     * Deep copy of the common section as written in the file, keyed by config category.
     */
    private final JsonObject commonProjection;
    /**
     * The client section nested under a single "client" key, unlike the flat common projection.
     */
    private final JsonObject clientProjection;
    private final List<Setting> commonSettings;
    private final List<Setting> clientSettings;

    private IceAndFireIsolationPolicy(Dependency dependency,
                                      JsonObject commonProjection,
                                      JsonObject clientProjection,
                                      List<Setting> commonSettings,
                                      List<Setting> clientSettings) {
        this.dependency = dependency;
        this.commonProjection = commonProjection;
        this.clientProjection = clientProjection;
        // Immutable copies, so the getters below can return the lists directly.
        this.commonSettings = List.copyOf(commonSettings);
        this.clientSettings = List.copyOf(clientSettings);
    }

    static IceAndFireIsolationPolicy current() {
        return CURRENT;
    }

    /**
     * Checks run in a fixed order: root shape, schema, dependency, non-empty sections, alias maps,
     * settings, and then alias usage. The reader is not closed here; loadRequired owns it.
     */
    static IceAndFireIsolationPolicy load(Reader reader) {
        try {
            JsonElement rootElement = JsonParser.parseReader(reader);
            if (!rootElement.isJsonObject()) {
                throw invalid("root must be an object");
            }
            JsonObject root = rootElement.getAsJsonObject();
            requireExactKeys(root, ROOT_KEYS, "root");
            // The schema is read as an int and must equal SCHEMA, so a file that says 2 fails with
            // "unsupported schema 2".
            int schema = requirePrimitive(root, "schema", "root").getAsInt();
            if (schema != SCHEMA) {
                throw invalid("unsupported schema " + schema);
            }

            JsonObject dependencyJson = requireObject(root, "dependency", "root");
            requireExactKeys(dependencyJson, DEPENDENCY_KEYS, "dependency");
            Dependency dependency = new Dependency(
                    requireNonBlankString(dependencyJson, "modId", "dependency"),
                    requireNonBlankString(dependencyJson, "version", "dependency"));

            JsonObject common = requireObject(root, "common", "root");
            JsonObject client = requireObject(root, "client", "root");
            // Each section needs at least one entry; an empty object in either place rejects the
            // whole policy.
            if (common.isEmpty() || client.isEmpty()) {
                throw invalid("common and client policies must both be non-empty");
            }
            JsonObject aliases = requireObject(root, "runtimeAliases", "root");
            requireExactKeys(aliases, ALIAS_KEYS, "runtimeAliases");
            Map<String, String> categoryAliases = readStringMap(
                    requireObject(aliases, "commonCategories", "runtimeAliases"),
                    "runtimeAliases.commonCategories");
            Map<String, String> commonFieldAliases = readStringMap(
                    requireObject(aliases, "commonFields", "runtimeAliases"),
                    "runtimeAliases.commonFields");
            Map<String, String> clientFieldAliases = readStringMap(
                    requireObject(aliases, "clientFields", "runtimeAliases"),
                    "runtimeAliases.clientFields");

            // The used sets collect alias keys as parsing consumes them. A single runtimePaths set
            // spans both sections, and the "common." and "client." prefixes keep the two sections'
            // paths apart.
            Set<String> usedCategoryAliases = new HashSet<>();
            Set<String> usedCommonFieldAliases = new HashSet<>();
            Set<String> usedClientFieldAliases = new HashSet<>();
            Set<String> runtimePaths = new HashSet<>();
            List<Setting> commonSettings = parseCommonSettings(
                    common, categoryAliases, commonFieldAliases,
                    usedCategoryAliases, usedCommonFieldAliases, runtimePaths);
            List<Setting> clientSettings = parseClientSettings(
                    client, clientFieldAliases, usedClientFieldAliases, runtimePaths);
            // Runs after both sections are parsed, because only then is it known which aliases
            // matched a config entry. An alias whose key names no entry is an error.
            requireAllAliasesUsed(categoryAliases, usedCategoryAliases, "common category");
            requireAllAliasesUsed(commonFieldAliases, usedCommonFieldAliases, "common field");
            requireAllAliasesUsed(clientFieldAliases, usedClientFieldAliases, "client field");

            JsonObject clientConfig = new JsonObject();
            clientConfig.add("client", client.deepCopy());
            return new IceAndFireIsolationPolicy(
                    dependency, common.deepCopy(), clientConfig,
                    commonSettings, clientSettings);
        } catch (IllegalStateException exception) {
            throw exception;
        } catch (JsonParseException | ClassCastException | ArithmeticException exception) {
            throw invalid("malformed JSON", exception);
        }
    }

    String modId() {
        return dependency.modId();
    }

    String dependencyVersion() {
        return dependency.version();
    }

    /**
     * Returns a fresh deep copy, so a caller that edits the tree cannot change the stored
     * projection.
     */
    JsonObject commonConfigProjection() {
        return commonProjection.deepCopy();
    }

    JsonObject clientConfigProjection() {
        return clientProjection.deepCopy();
    }

    List<Setting> commonSettings() {
        return commonSettings;
    }

    List<Setting> clientSettings() {
        return clientSettings;
    }

    /**
     * Writes settings in the order parsing produced them. If the writer throws, the loop stops and
     * the earlier settings remain written.
     */
    void applyCommon(SettingWriter writer) throws ReflectiveOperationException {
        for (Setting setting : commonSettings) {
            writer.set(setting.runtimeCategory(), setting.runtimeField(),
                    setting.type(), setting.value());
        }
    }

    void applyClient(SettingWriter writer) throws ReflectiveOperationException {
        for (Setting setting : clientSettings) {
            // The empty category marks a client setting, matching the empty runtime category that
            // parseClientSettings gives it.
            writer.set("", setting.runtimeField(), setting.type(), setting.value());
        }
    }

    /**
     * Closing the reader in try-with-resources also closes the underlying stream.
     */
    private static IceAndFireIsolationPolicy loadRequired() {
        InputStream stream = IceAndFireIsolationPolicy.class.getResourceAsStream(RESOURCE_PATH);
        if (stream == null) {
            throw invalid("required resource is missing: " + RESOURCE_PATH);
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return load(reader);
        } catch (IOException exception) {
            throw invalid("could not read required resource " + RESOURCE_PATH, exception);
        }
    }

    /**
     * Each common entry is a category object whose keys become fields. For example, category "a"
     * with key "b.c" yields runtime category "a" and field "bC", unless "a" has a category alias
     * or "a.b.c" has a field alias.
     */
    private static List<Setting> parseCommonSettings(JsonObject common,
                                                     Map<String, String> categoryAliases,
                                                     Map<String, String> fieldAliases,
                                                     Set<String> usedCategoryAliases,
                                                     Set<String> usedFieldAliases,
                                                     Set<String> runtimePaths) {
        List<Setting> settings = new ArrayList<>();
        for (Map.Entry<String, JsonElement> categoryEntry : common.entrySet()) {
            String configCategory = requireIdentifier(categoryEntry.getKey(), "common category");
            if (!categoryEntry.getValue().isJsonObject()) {
                throw invalid("common." + configCategory + " must be an object");
            }
            JsonObject values = categoryEntry.getValue().getAsJsonObject();
            if (values.isEmpty()) {
                throw invalid("common." + configCategory + " must not be empty");
            }
            String runtimeCategory = categoryAliases.getOrDefault(
                    configCategory, configCategory);
            // Uses containsKey, so an alias that maps a name to itself still counts as used.
            if (categoryAliases.containsKey(configCategory)) {
                usedCategoryAliases.add(configCategory);
            }
            // This is the first identifier check on category alias values; readStringMap only
            // rejects blank ones.
            requireIdentifier(runtimeCategory, "runtime category");
            for (Map.Entry<String, JsonElement> valueEntry : values.entrySet()) {
                String configKey = requireConfigKey(valueEntry.getKey());
                String aliasKey = configCategory + "." + configKey;
                String runtimeField = fieldAliases.getOrDefault(
                        aliasKey, toRuntimeField(configKey));
                if (fieldAliases.containsKey(aliasKey)) {
                    usedFieldAliases.add(aliasKey);
                }
                addSetting(settings, runtimePaths, configCategory, configKey,
                        runtimeCategory, requireIdentifier(runtimeField, "runtime field"),
                        valueEntry.getValue());
            }
        }
        return settings;
    }

    private static List<Setting> parseClientSettings(JsonObject client,
                                                     Map<String, String> fieldAliases,
                                                     Set<String> usedFieldAliases,
                                                     Set<String> runtimePaths) {
        List<Setting> settings = new ArrayList<>();
        for (Map.Entry<String, JsonElement> valueEntry : client.entrySet()) {
            String configKey = requireConfigKey(valueEntry.getKey());
            // Client field aliases are keyed by the bare config key, with no category prefix as in
            // the common section.
            String runtimeField = fieldAliases.getOrDefault(
                    configKey, toRuntimeField(configKey));
            if (fieldAliases.containsKey(configKey)) {
                usedFieldAliases.add(configKey);
            }
            // The config category is recorded as "client", and the runtime category is left empty,
            // which addSetting turns into a "client." path.
            addSetting(settings, runtimePaths, "client", configKey, "",
                    requireIdentifier(runtimeField, "client runtime field"), valueEntry.getValue());
        }
        return settings;
    }

    private static void addSetting(List<Setting> settings,
                                   Set<String> runtimePaths,
                                   String configCategory,
                                   String configKey,
                                   String runtimeCategory,
                                   String runtimeField,
                                   JsonElement element) {
        // The value is typed before the collision check. Error paths read category.key, for
        // example "a.b.c" or "client.x".
        TypedValue value = typedValue(element, configCategory + "." + configKey);
        // Builds the path used for collision checks. For example, common category "a" with field
        // "bC" gives "common.a.bC", and client field "x" gives "client.x".
        String runtimePath = runtimeCategory.isEmpty()
                ? "client." + runtimeField
                : "common." + runtimeCategory + "." + runtimeField;
        // Set.add returns false for a repeat. For example, keys "b.c" and "bC" in the same
        // category both become field "bC" and are rejected here.
        if (!runtimePaths.add(runtimePath)) {
            throw invalid("multiple settings target runtime path " + runtimePath);
        }
        settings.add(new Setting(configCategory, configKey, runtimeCategory,
                runtimeField, value.type(), value.value()));
    }

    /**
     * Accepts only JSON booleans and numbers; strings, arrays, objects and null are rejected. A
     * number's type comes from its written form: 5 becomes INTEGER 5, while 5.0 and 5e0 become
     * DOUBLE 5.0 even though their values are whole.
     */
    private static TypedValue typedValue(JsonElement element, String path) {
        if (!element.isJsonPrimitive()) {
            throw invalid(path + " must be a boolean or number");
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return new TypedValue(ValueType.BOOLEAN, primitive.getAsBoolean());
        }
        if (!primitive.isNumber()) {
            throw invalid(path + " must not be a string");
        }
        String raw = primitive.getAsString();
        // BigDecimal parses the literal text exactly, before any narrowing to int or double.
        BigDecimal decimal = new BigDecimal(raw);
        // Numbers without a decimal point or exponent are treated as integers
        if (raw.indexOf('.') < 0 && raw.indexOf('e') < 0 && raw.indexOf('E') < 0) {
            // intValueExact rejects values outside the int range, and load turns that into
            // "malformed JSON".
            return new TypedValue(ValueType.INTEGER, decimal.intValueExact());
        }
        double value = decimal.doubleValue();
        // A literal such as 1e400 overflows to infinity in doubleValue and is rejected here.
        if (!Double.isFinite(value)) {
            throw invalid(path + " must be a finite double");
        }
        return new TypedValue(ValueType.DOUBLE, value);
    }

    /**
     * Joins dot-separated segments in camel case; for example, "fire.rate.max" becomes
     * "fireRateMax". The first segment is kept as written. The -1 split limit keeps trailing empty
     * segments, so "a." is caught.
     */
    private static String toRuntimeField(String configKey) {
        String[] parts = configKey.split("\\.", -1);
        StringBuilder result = new StringBuilder(parts[0]);
        for (int index = 1; index < parts.length; index++) {
            String part = parts[index];
            if (part.isEmpty()) {
                throw invalid("config key has an empty segment: " + configKey);
            }
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return result.toString();
    }

    /**
     * Alias keys and values must be non-blank JSON strings. Identifier checks on the values happen
     * later, where each alias is used.
     */
    private static Map<String, String> readStringMap(JsonObject object, String path) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()) {
                throw invalid(path + "." + entry.getKey() + " must be a string");
            }
            String value = entry.getValue().getAsString();
            if (entry.getKey().isBlank() || value.isBlank()) {
                throw invalid(path + " aliases must not be blank");
            }
            result.put(entry.getKey(), value);
        }
        return Map.copyOf(result);
    }

    /**
     * used only ever holds keys taken from aliases, so equality means every alias was consumed;
     * the error lists the leftovers.
     */
    private static void requireAllAliasesUsed(Map<String, String> aliases,
                                              Set<String> used,
                                              String kind) {
        if (!used.equals(aliases.keySet())) {
            Set<String> unused = new HashSet<>(aliases.keySet());
            unused.removeAll(used);
            throw invalid("unused " + kind + " aliases: " + unused);
        }
    }

    /**
     * A missing key and a value of the wrong type produce the same message.
     */
    private static JsonObject requireObject(JsonObject owner, String key, String path) {
        JsonElement element = owner.get(key);
        if (element == null || !element.isJsonObject()) {
            throw invalid(path + "." + key + " must be an object");
        }
        return element.getAsJsonObject();
    }

    private static JsonPrimitive requirePrimitive(JsonObject owner, String key, String path) {
        JsonElement element = owner.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            throw invalid(path + "." + key + " must be a primitive");
        }
        return element.getAsJsonPrimitive();
    }

    /**
     * Numeric and boolean primitives fail here as well, so "version": 1 is rejected.
     */
    private static String requireNonBlankString(JsonObject owner, String key, String path) {
        JsonPrimitive primitive = requirePrimitive(owner, key, path);
        if (!primitive.isString() || primitive.getAsString().isBlank()) {
            throw invalid(path + "." + key + " must be a non-blank string");
        }
        return primitive.getAsString();
    }

    /**
     * Each dot-separated segment must be a Java identifier. For example, "b.c" passes, while
     * "b..c" and "1b" fail.
     */
    private static String requireConfigKey(String key) {
        if (key.isBlank()) {
            throw invalid("config keys must not be blank");
        }
        for (String segment : key.split("\\.", -1)) {
            requireIdentifier(segment, "config key segment");
        }
        return key;
    }

    /**
     * Checks only identifier start and part characters, so reserved words such as "class" pass.
     */
    private static String requireIdentifier(String value, String kind) {
        if (value == null || value.isBlank() || !Character.isJavaIdentifierStart(value.charAt(0))) {
            throw invalid(kind + " is not a Java identifier: " + value);
        }
        for (int index = 1; index < value.length(); index++) {
            if (!Character.isJavaIdentifierPart(value.charAt(index))) {
                throw invalid(kind + " is not a Java identifier: " + value);
            }
        }
        return value;
    }

    private static void requireExactKeys(JsonObject object, Set<String> expected, String path) {
        if (!object.keySet().equals(expected)) {
            throw invalid(path + " keys must be exactly " + expected
                    + ", found " + object.keySet());
        }
    }

    /**
     * Returns rather than throws, so call sites read "throw invalid(...)" and the compiler sees
     * the branch end.
     */
    private static IllegalStateException invalid(String message) {
        return new IllegalStateException("Invalid Ice and Fire isolation policy: " + message);
    }

    private static IllegalStateException invalid(String message, Throwable cause) {
        return new IllegalStateException("Invalid Ice and Fire isolation policy: " + message, cause);
    }

    record Dependency(String modId, String version) {}

    enum ValueType {
        BOOLEAN,
        INTEGER,
        DOUBLE
    }

    /**
     * For client settings the runtime category is the empty string. The value is a boxed Boolean,
     * Integer or Double that matches the type.
     */
    record Setting(String configCategory, String configKey,
                   String runtimeCategory, String runtimeField,
                   ValueType type, Object value) {}

    @FunctionalInterface
    interface SettingWriter {
        void set(String category, String field, ValueType type, Object value)
                throws ReflectiveOperationException;
    }

    /**
     * Carries a parsed value together with its inferred type from typedValue to addSetting.
     */
    private record TypedValue(ValueType type, Object value) {}
}
