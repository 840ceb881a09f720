/*
 * Holds client state for one local rain snapshot and the rain sounds played inside it. receive
 * stores a snapshot and binds it to the current level if that level is in the snapshot's
 * dimension. Otherwise tick binds it once such a level becomes current. tick also clears
 * everything when the bound level is no longer the client's level or there is no player. strength
 * and skyStrength answer only while the binding matches the current level. Each RainSound rescales
 * its volume every tick to the strength at the camera.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.weather.LocalRainArea;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Client-side state of the local rain area and its rain sounds. */
@EventBusSubscriber(modid = "megacore", value = Dist.CLIENT)
public final class LocalRain {
    /**
     * Level the snapshot is bound to; null until a level of the snapshot's dimension is current.
     */
    private static ClientLevel owner;
    private static ResourceLocation dimension;
    private static LocalRainArea area;
    /**
     * Nesting counter for precipitation rendering; enter and exit must be paired or skyStrength
     * stays 0.
     */
    private static int precipitationDepth;
    /**
     * Camera-inside state from the last tick, used to log each enter and exit transition once.
     */
    private static boolean inside;
    private static boolean soundReported;
    /**
     * Sounds started by play, kept so they can all be stopped together.
     */
    private static final List<SoundInstance> sounds = new ArrayList<>();

    private LocalRain() {}

    /** Stores the local-rain snapshot received for a dimension. */
    public static void receive(ResourceLocation targetDimension, LocalRainArea snapshot) {
        // A changed snapshot, dimension or level resets the state, stopping any sounds of the old one.
        var level = Minecraft.getInstance().level;
        if (owner != level || !Objects.equals(area, snapshot) || !Objects.equals(dimension, targetDimension)) clear();
        dimension = targetDimension;
        area = snapshot;
        // Binds only when the current level is in the target dimension. An unchanged snapshot
        // skipped clear() above, so its running sounds carry on.
        owner = level != null && level.dimension().location().equals(dimension) ? level : null;
        LogUtils.getLogger().info("LOCAL_RAIN snapshot dimension={} area={}", dimension, area);
    }

    public static LocalRainArea area() {
        // Null when unbound, or when the bound level is no longer current but tick has not cleared
        // it yet.
        return owner != null && owner == Minecraft.getInstance().level ? area : null;
    }

    /** Local rain strength at the given column, or 0 when no area is active. */
    public static float strength(double x, double z) {
        var current = area();
        return current == null ? 0.0f : current.strength(x, z);
    }

    /** Rain strength at the camera for the owning level; 0 while inside precipitation rendering. */
    public static float skyStrength(Object level) {
        // Level is compared by identity with the bound one; the camera's x and z select the
        // column.
        return level == owner && precipitationDepth == 0 && area() != null
                ? strength(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().x,
                Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().z) : 0.0f;
    }

    /** Tracks nesting of precipitation rendering; skyStrength returns 0 while the depth is non-zero. */
    public static void enterPrecipitation() { precipitationDepth++; }
    public static void exitPrecipitation() { precipitationDepth--; }

    public static void play(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, float strength) {
        // The sound follows the local strength at the camera and stops itself once it drops to 0.
        var instance = new RainSound(owner, pos, sound, source, volume, pitch, strength);
        sounds.add(instance);
        Minecraft.getInstance().getSoundManager().play(instance);
        // Only the first sound after each reset is logged, with its effective volume
        // volume*strength.
        if (!soundReported) {
            LogUtils.getLogger().info("LOCAL_RAIN native sound={} position={} volume={} pitch={}",
                    sound.getLocation(), pos, volume * strength, pitch);
            soundReported = true;
        }
    }

    private static void stopSounds() {
        var manager = Minecraft.getInstance().getSoundManager();
        sounds.forEach(manager::stop);
        sounds.clear();
        // Re-arm the one-time sound diagnostic.
        soundReported = false;
    }

    private static void clear() {
        stopSounds();
        // Dimension and area are wiped too, so tick cannot rebind until a new snapshot arrives.
        owner = null;
        dimension = null;
        area = null;
        inside = false;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Unloading any other level leaves the state alone.
        if (event.getLevel() == owner) clear();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Late binding for a snapshot received before a level of its dimension was loaded.
        if (owner == null && area != null && mc.level != null && mc.level.dimension().location().equals(dimension)) owner = mc.level;
        // A binding to a different level, or no player, drops the snapshot and sounds; while
        // unbound this just returns without clearing.
        if (owner != mc.level || mc.player == null) {
            if (owner != null) clear();
            return;
        }
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        boolean current = strength(camera.x, camera.z) > 0.0f;
        if (current != inside) {
            LogUtils.getLogger().info("LOCAL_RAIN {} camera={} area={}", current ? "enter" : "exit", camera, area);
            inside = current;
        }
        // Leaving the area stops every sound; inside it, finished sounds are pruned so the list
        // does not grow.
        if (!current) stopSounds();
        else sounds.removeIf(sound -> !mc.getSoundManager().isActive(sound));
    }

    private static final class RainSound extends AbstractTickableSoundInstance {
        private final ClientLevel world;
        /**
         * Volume before strength scaling, so each tick can rescale from the base instead of
         * compounding.
         */
        private final float nativeVolume;
        RainSound(ClientLevel world, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, float strength) {
            super(sound, source, SoundInstance.createUnseededRandom());
            this.world = world;
            nativeVolume = volume;
            this.volume = volume * strength;
            this.pitch = pitch;
            // Places the sound at the block centre.
            x = pos.getX() + 0.5;
            y = pos.getY() + 0.5;
            z = pos.getZ() + 0.5;
        }

        @Override
        public void tick() {
            Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            // A sound started for another level reads 0 and stops itself.
            float amount = world == owner ? strength(camera.x, camera.z) : 0.0f;
            if (amount == 0.0f) stop();
            else volume = nativeVolume * amount;
        }
    }
}
