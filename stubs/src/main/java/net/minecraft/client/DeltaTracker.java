// Stand-in for Minecraft's DeltaTracker: the partial tick of the frame being drawn.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsWhenPaused);

    float getGameTimeDeltaTicks();

    /** The client's own tracker; the frame loop sets the partial tick. */
    final class Timer implements DeltaTracker {
        private float partialTick;
        private float deltaTicks = 1.0F;

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsWhenPaused) {
            return partialTick;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        public void advance(float partialTick, float deltaTicks) {
            this.partialTick = partialTick;
            this.deltaTicks = deltaTicks;
        }
    }
}
