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
    }

    public static final class BooleanValue {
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
            this.value = value;
        }
    }

    public BooleanValue getRule(Key<BooleanValue> key) {
        return values.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue()));
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }
}
