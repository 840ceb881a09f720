/*
 * Checks, on a live server with two players, that a logout posted for the first player while its
 * rush or bleed is dealing damage stops only that player's effect. It spawns an AI-less zombie
 * next to each player and registers a listener that posts a logout for the first player the first
 * time that player's target takes incoming damage. It then drives one server tick each for the
 * rush phase and the bleed phase. Rush state, bleed state, the spawned targets and the game clock
 * are reset in finally blocks whether the checks pass or throw.
 */
package com.elneren.megacore.skills;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class CombatLifecycleSmoke {
    private CombatLifecycleSmoke() {}

    public static void verify(ServerPlayer first, ServerPlayer second) throws ReflectiveOperationException {
        // Refuses to run unless the JVM property is true, because the check changes players,
        // global rush state and the world clock.
        if (!Boolean.getBoolean("megabic.entityLifecycleSmoke")) throw new IllegalStateException("Smoke only");
        ServerLevel level = first.serverLevel();
        ArrayList<Zombie> targets = new ArrayList<>();
        // Saved so the outer finally block can restore the clock after the bleed phase moves it.
        long gameTime = level.getGameTime();
        try {
            for (ServerPlayer player : List.of(first, second)) {
                player.setHealth(player.getMaxHealth());
                // Equips the same weapon on both players, so both rushes face the same weapon
                // check in GreatswordRush.tickRush.
                player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(BuiltInRegistries.ITEM.get(
                        ResourceLocation.parse("megacore:weathered_greatsword"))));
            }
            Zombie firstTarget = target(first, targets);
            Zombie secondTarget = target(second, targets);
            // A one-element array lets the lambda set a flag. The flag is reset before the
            // listener is reused in the second phase.
            boolean[] canceled = new boolean[1];
            // Only the first target's first incoming damage triggers the logout, so the second
            // player's effect must carry on undisturbed.
            Consumer<LivingIncomingDamageEvent> cancel = event -> {
                if (event.getEntity() == firstTarget && !canceled[0]) {
                    canceled[0] = true;
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(first));
                }
            };
            NeoForge.EVENT_BUS.addListener(cancel);
            try {
                GreatswordRush.begin(first, firstTarget);
                GreatswordRush.begin(second, secondTarget);
                // Each target stands 1 block away, a squared distance of 1, which is below the
                // 2.25 contact limit. Both rushes therefore try to hit on this first tick.
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, first.getServer()));
                require(canceled[0], "rush reached real damage callback");
                require(secondTarget.getHealth() < secondTarget.getMaxHealth(),
                        "other player's rush survived cancellation");
                // Reads GreatswordRush's private static map through reflection to confirm the
                // first player's entry was removed.
                require(!state(GreatswordRush.class, "ACTIVE").containsKey(first.getUUID()),
                        "canceled rush stayed cleared");
            } finally {
                NeoForge.EVENT_BUS.unregister(cancel);
                GreatswordRush.clear();
            }
            // Clears the hurt cooldown left by the rush hits, so bleed damage in the next phase is
            // not absorbed.
            firstTarget.invulnerableTime = 0;
            secondTarget.invulnerableTime = 0;
            firstTarget.setHealth(firstTarget.getMaxHealth());
            secondTarget.setHealth(secondTarget.getMaxHealth());
            require(BleedingService.apply(first, firstTarget, 10F, 3), "first bleed applied");
            require(BleedingService.apply(second, secondTarget, 10F, 3), "second bleed applied");
            canceled[0] = false;
            NeoForge.EVENT_BUS.addListener(cancel);
            try {
                // Moves the overworld clock 40 ticks ahead. The bleed checks below rely on damage
                // landing during this single posted tick.
                level.getServer().getWorldData().overworldData().setGameTime(gameTime + 40L);
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, first.getServer()));
                require(canceled[0], "bleed reached real damage callback");
                // The first target's bleed must stay at zero after the logout clears it during its
                // own damage.
                require(BleedingService.bleedingRemainingTicks(firstTarget) == 0,
                        "canceled bleed was not resurrected");
                require(secondTarget.getHealth() < secondTarget.getMaxHealth()
                        && BleedingService.bleedingRemainingTicks(secondTarget) > 0,
                        "other player's bleed survived cancellation");
            } finally {
                NeoForge.EVENT_BUS.unregister(cancel);
            }
        } finally {
            GreatswordRush.clear();
            BleedingService.clearPlayerState(first);
            BleedingService.clearPlayerState(second);
            targets.forEach(Entity::discard);
            level.getServer().getWorldData().overworldData().setGameTime(gameTime);
        }
    }

    /**
     * Spawns a persistent zombie with no AI 1 block along +X from the player, so it neither moves
     * nor despawns. It is added to targets straight after joining so the caller's finally block
     * discards it.
     */
    private static Zombie target(ServerPlayer player, List<Zombie> targets) {
        Zombie zombie = EntityType.ZOMBIE.create(player.serverLevel());
        require(zombie != null, "native zombie factory");
        zombie.setNoAi(true);
        zombie.setPersistenceRequired();
        zombie.setPos(player.getX() + 1D, player.getY(), player.getZ());
        require(player.serverLevel().addFreshEntity(zombie), "native target joined");
        targets.add(zombie);
        return zombie;
    }

    /**
     * Passes a null receiver, so the field must be static. Its value is cast to a raw Map.
     */
    private static Map<?, ?> state(Class<?> owner, String field) throws ReflectiveOperationException {
        Field value = owner.getDeclaredField(field);
        value.setAccessible(true);
        return (Map<?, ?>) value.get(null);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
