// Stand-in for Minecraft's WeightedEntry: something chosen with a weight.
package net.minecraft.util.random;

public interface WeightedEntry {
    Weight getWeight();

    /** An entry that keeps its own weight. */
    class IntrusiveBase implements WeightedEntry {
        private final Weight weight;

        public IntrusiveBase(int weight) {
            this.weight = Weight.of(weight);
        }

        @Override
        public Weight getWeight() {
            return weight;
        }
    }
}
