// Stand-in for Epic Fight's capability lookups: one patch per living entity, made on first lookup.
package yesman.epicfight.world.capabilities;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

public final class EpicFightCapabilities {
    private static final Map<Entity, LivingEntityPatch<?>> PATCHES = new WeakHashMap<>();

    private EpicFightCapabilities() {
    }

    /** The entity's patch when it is of the asked class, else null. */
    public static <T> T getEntityPatch(Entity entity, Class<T> type) {
        LivingEntityPatch<?> patch = patch(entity);
        return type.isInstance(patch) ? type.cast(patch) : null;
    }

    public static PlayerPatch<?> getPlayerPatch(Player player) {
        return getEntityPatch(player, PlayerPatch.class);
    }

    public static ServerPlayerPatch getServerPlayerPatch(ServerPlayer player) {
        return getEntityPatch(player, ServerPlayerPatch.class);
    }

    public static yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch getLocalPlayerPatch(
            net.minecraft.client.player.LocalPlayer player) {
        return getEntityPatch(player, yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch.class);
    }

    /** Items carry no Epic Fight data here. */
    public static yesman.epicfight.world.capabilities.item.CapabilityItem getItemStackCapability(
            net.minecraft.world.item.ItemStack stack) {
        // Every stack gives EMPTY here, unlike Epic Fight, where items configured as weapons
        // return their own capability.
        return yesman.epicfight.world.capabilities.item.CapabilityItem.EMPTY;
    }

    private static LivingEntityPatch<?> patch(Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            return null;
        }
        synchronized (PATCHES) {
            // Every living entity gets a patch here; in Epic Fight only entity types it provides
            // patches for have one, and others give null.
            return PATCHES.computeIfAbsent(living, e -> {
                if (e instanceof ServerPlayer server) return new ServerPlayerPatch(server);
                if (e instanceof net.minecraft.client.player.LocalPlayer local)
                    return new yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch(local);
                if (e instanceof Player player) return new PlayerPatch<>(player);
                return new LivingEntityPatch<>((LivingEntity) e);
            });
        }
    }
}
