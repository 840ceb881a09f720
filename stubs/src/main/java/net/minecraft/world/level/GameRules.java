// Stand-in for Minecraft's GameRules: the world's boolean and integer rules, only those this project reads.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_LIMITED_CRAFTING = new Key<>("doLimitedCrafting", false);
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", false);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = new Key<>("doMobSpawning", true);

    private final Map<Key<?>, BooleanValue> values = new HashMap<>();

    public record Key<T>(String id, boolean defaultValue) {
        public String getId() { return id; }
    }

    /** Every boolean rule of the game and of mods, in registration order. */
    private static final Map<Key<BooleanValue>, Type<BooleanValue>> BOOLEAN_RULES = new java.util.LinkedHashMap<>();

    static {
        for (Key<BooleanValue> key : java.util.List.of(RULE_LIMITED_CRAFTING, RULE_KEEPINVENTORY, RULE_DOMOBSPAWNING)) {
            BOOLEAN_RULES.put(key, BooleanValue.create(key.defaultValue()));
        }
    }

    public enum Category { PLAYER, UPDATES, CHAT, DROPS, MISC, MOBS, SPAWNING }

    /** A rule's kind and default (only boolean rules are kept here). */
    public record Type<T>(boolean defaultValue) {
    }

    public interface GameRuleTypeVisitor {
        default void visitBoolean(Key<BooleanValue> key, Type<BooleanValue> type) {
        }
    }

    /** Registers a mod's boolean rule under its name. */
    public static Key<BooleanValue> register(String name, Category category, Type<BooleanValue> type) {
        Key<BooleanValue> key = new Key<>(name, type.defaultValue());
        if (BOOLEAN_RULES.keySet().stream().anyMatch(existing -> existing.id().equals(name))) {
            throw new IllegalStateException("Duplicate game rule registration for " + name);
        }
        BOOLEAN_RULES.put(key, type);
        return key;
    }

    /**
     * Minecraft sorts its rule types by id, so visitors there see them alphabetically, not in
     * registration order.
     */
    public static void visitGameRuleTypes(GameRuleTypeVisitor visitor) {
        BOOLEAN_RULES.forEach(visitor::visitBoolean);
    }

    public static final class BooleanValue {
        public static Type<BooleanValue> create(boolean defaultValue) { return new Type<>(defaultValue); }

        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value) {
            this.value = value;
        }

        public void set(boolean value, net.minecraft.server.MinecraftServer server) {
            // The server is ignored, so no change callback runs, unlike Minecraft, which notifies
            // the rule's listener.
            this.value = value;
        }
    }

    public BooleanValue getRule(Key<BooleanValue> key) {
        // Values are made on first read from the key's default; Minecraft fills every registered
        // rule when a GameRules is built.
        return values.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue()));
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }
}
