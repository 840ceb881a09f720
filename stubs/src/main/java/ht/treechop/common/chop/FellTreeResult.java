// Stand-in for TreeChop's fell result: the breaker that removes each felled block as the player.
package ht.treechop.common.chop;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FellTreeResult {
    public static Consumer<BlockPos> makeBlockBreaker(ServerPlayer player, ServerLevel level) {
        return pos -> level.destroyBlock(pos, true);
    }
}
