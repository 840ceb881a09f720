// Stand-in for Minecraft's WeightedRandomList: entries drawn in proportion to their weight.
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.RandomSource;

public class WeightedRandomList<E extends WeightedEntry> {
    private final List<E> items;
    private final int totalWeight;

    private WeightedRandomList(List<? extends E> items) {
        this.items = List.copyOf(items);
        // The int sum can wrap past Integer.MAX_VALUE, unlike Minecraft, which throws
        // IllegalArgumentException for too large a total.
        this.totalWeight = this.items.stream().mapToInt(item -> item.getWeight().asInt()).sum();
    }

    public static <E extends WeightedEntry> WeightedRandomList<E> create() {
        return new WeightedRandomList<>(List.of());
    }

    public static <E extends WeightedEntry> WeightedRandomList<E> create(List<E> items) {
        return new WeightedRandomList<>(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight <= 0) return Optional.empty();
        int pick = random.nextInt(totalWeight);
        for (E item : items) {
            pick -= item.getWeight().asInt();
            if (pick < 0) return Optional.of(item);
        }
        return Optional.empty();
    }

    public List<E> unwrap() {
        return items;
    }
}
