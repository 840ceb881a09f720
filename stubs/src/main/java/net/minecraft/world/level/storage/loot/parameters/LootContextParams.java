// Stand-in for Minecraft's LootContextParams: the loot context values this project reads.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Only two parameters are defined here, while Minecraft also defines origin, damage_source and
 * more.
 */
public final class LootContextParams {
    public static final LootContextParam<Entity> THIS_ENTITY = create("this_entity");
    public static final LootContextParam<Player> LAST_DAMAGE_PLAYER = create("last_damage_player");

    private LootContextParams() {
    }

    private static <T> LootContextParam<T> create(String path) {
        return new LootContextParam<>(ResourceLocation.withDefaultNamespace(path));
    }
}
