// Stand-in for Minecraft's NoiseColumn: the generated block states of one column, from minY up.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class NoiseColumn {
    private final int minY;
    /** The column as runs of one state, bottom up: states[i] stands from tops[i - 1] (0 for the first) below tops[i], counted from minY. */
    private final int[] tops;
    private final BlockState[] states;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        int runs = 0;
        for (int i = 0; i < column.length; i++) if (i == column.length - 1 || column[i + 1] != column[i]) runs++;
        this.tops = new int[runs];
        this.states = new BlockState[runs];
        for (int i = 0, run = 0; i < column.length; i++) {
            if (i == column.length - 1 || column[i + 1] != column[i]) {
                tops[run] = i + 1;
                states[run++] = column[i];
            }
        }
    }

    public BlockState getBlock(int y) {
        int index = y - minY;
        if (index < 0 || tops.length == 0 || index >= tops[tops.length - 1]) return Blocks.AIR.defaultBlockState();
        int run = java.util.Arrays.binarySearch(tops, index + 1);
        return states[run >= 0 ? run : -run - 1];
    }
}
