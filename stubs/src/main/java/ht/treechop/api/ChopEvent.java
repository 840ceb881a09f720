// Stand-in for TreeChop's chop events: only the members this project calls.
package ht.treechop.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ChopEvent extends Event {
    private final Level level;
    private final Player player;
    private final BlockPos choppedBlockPos;

    protected ChopEvent(Level level, Player player, BlockPos choppedBlockPos) {
        this.level = level;
        this.player = player;
        this.choppedBlockPos = choppedBlockPos;
    }

    public Level getLevel() { return level; }

    public BlockPos getChoppedBlockPos() { return choppedBlockPos; }

    /** Posted to find the tree a chop belongs to; a listener may supply the tree or cancel. */
    public static class DetectTreeEvent extends ChopEvent implements ICancellableEvent {
        private TreeData treeData;

        public DetectTreeEvent(Level level, Player player, BlockPos pos, TreeData treeData) {
            super(level, player, pos);
            this.treeData = treeData;
        }

        public void setTreeData(TreeData treeData) { this.treeData = treeData; }
    }

    public static class StartChopEvent extends ChopEvent implements ICancellableEvent {
        public StartChopEvent(Level level, Player player, BlockPos pos) {
            super(level, player, pos);
        }
    }

    public static class BeforeFellEvent extends ChopEvent implements ICancellableEvent {
        private final FellData fellData;

        public BeforeFellEvent(Level level, Player player, BlockPos pos, FellData fellData) {
            super(level, player, pos);
            this.fellData = fellData;
        }

        public FellData getFellData() { return fellData; }
    }
}
