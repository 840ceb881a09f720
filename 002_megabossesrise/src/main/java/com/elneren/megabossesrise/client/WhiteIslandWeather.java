/*
 * Runs client-side storm effects for the island snapshot given to receive. Each client tick
 * selects the storm around the camera and eases an intensity value toward its strength. That value
 * drives a large cloud in the weather manager, overridden global wind and a looping wind sound.
 * All state is static and tied to one owner level; logout, level unload, ticking in another level
 * or a different snapshot calls clear, which removes the cloud, stops the sound and restores the
 * saved wind. Fog colour reads the same intensity through strength, which is zero whenever the
 * current level is not the owner.
 */
package com.elneren.megabossesrise.client;

import com.elneren.megabossesrise.WhiteIslandStorm;

import extendedrenderer.particle.ParticleRegistry;
import extendedrenderer.particle.behavior.ParticleBehaviorFog;
import extendedrenderer.particle.entity.EntityRotFX;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import weather2.ClientTickHandler;
import weather2.SoundRegistry;
import weather2.config.ConfigParticle;
import weather2.weathersystem.WeatherManagerClient;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.wind.WindManager;

@EventBusSubscriber(modid = "megabossesrise", value = Dist.CLIENT)
public final class WhiteIslandWeather {
    /**
     * Fixed ID so the cloud can later be removed by ID from the manager that holds it.
     */
    private static final long CLOUD_ID = -7710211L;
    private static ClientLevel owner;
    private static WhiteIslandStorm storm, snowIsland;
    /**
     * True while the wind fields hold overridden values and the saved fields hold the originals.
     */
    private static boolean windOwned;
    private static float savedWindSpeed, savedWindCache, savedWindAngle;
    private static WeatherManagerClient manager;
    private static StormObject cloud;
    private static WindLoop windSound;
    private static float intensity;
    /**
     * Smoothed toward 1 under open sky or 0.16 otherwise, and scales the wind sound's volume.
     */
    private static float exposure = 1;
    /**
     * Nesting counter: projectsSky is true only when each enterPrecipitation has been matched by
     * an exitPrecipitation.
     */
    private static int precipitationDepth;

    private WhiteIslandWeather() {
    }

    public static ClientLevel level() { return owner; }
    public static void enterPrecipitation() { precipitationDepth++; }
    public static void exitPrecipitation() { precipitationDepth--; }
    public static boolean projectsSky() { return precipitationDepth == 0; }
    public static float strength() {
        return owner != null && owner == Minecraft.getInstance().level ? intensity : 0.0F;
    }

    public static float skyStrength() {
        return strength();
    }

    public static void receive(WhiteIslandStorm snapshot) {
        receive(snapshot, null);
    }

    public static void receive(WhiteIslandStorm snapshot,
                               WhiteIslandStorm sandSnapshot) {
        IslandStormRenderer.receive(snapshot, sandSnapshot);
        ClientLevel level = Minecraft.getInstance().level;
        // A new level or a different snapshot drops all effects before the new one is adopted; an
        // equal snapshot in the same level keeps them running.
        if (owner != level || !Objects.equals(snowIsland, snapshot)) clear();
        owner = level;
        // Only the overworld keeps the snapshot; any other dimension stores null.
        snowIsland = level != null && level.dimension() == Level.OVERWORLD ? snapshot : null;
    }

    private static void clear() {
        // Runs before manager is cleared, because restoreWind needs manager to reach the wind
        // fields.
        restoreWind();
        if (manager != null && cloud != null) manager.removeStormObject(CLOUD_ID);
        if (windSound != null) windSound.finish();
        windSound = null;
        cloud = null;
        manager = null;
        owner = null;
        storm = null;
        snowIsland = null;
        intensity = 0.0F;
        exposure = 1.0F;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() == owner) clear();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ConfigParticle.Particle_vanilla_precipitation = true;
        // Ticking with no level, no player or a level other than owner tears the state down, and
        // only receive sets owner again.
        if (mc.level == null || mc.level != owner || mc.player == null) {
            if (owner != null) clear();
            return;
        }
        if (mc.isPaused()) return;

        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        WhiteIslandStorm selected =
                IslandWeatherSelection.choose(snowIsland, null, camera.x, camera.z);
        // Switching storms drops the old cloud, sound and wind override but keeps the current
        // manager.
        if (!Objects.equals(storm, selected)) {
            restoreWind();
            if (manager != null && cloud != null) manager.removeStormObject(CLOUD_ID);
            cloud = null;
            if (windSound != null) windSound.finish();
            windSound = null;
            storm = selected;
        }
        float target = storm == null ? 0.0F : storm.strength(camera.x, camera.z);
        // Fades with height: full strength 64 or more blocks below the cloud layer and zero at or
        // above it, e.g. 32 blocks below halves the target.
        target *= (float) Math.clamp((StormObject.static_YPos_layer0 - camera.y) / 64.0, 0.0, 1.0);
        // Closes 20 percent of the gap each tick, e.g. 0 toward 1 gives 0.2, 0.36, 0.488; the next
        // line snaps the last small tail to zero.
        intensity += (target - intensity) * 0.2F;
        if (target == 0.0F && intensity < 0.005F) intensity = 0.0F;
        // Exposure eases 15 percent per tick toward 0.16 when a block is overhead or the chunk is
        // not loaded.
        float targetExposure = outside(owner, BlockPos.containing(camera)) ? 1.0F : 0.16F;
        exposure += (targetExposure - exposure) * 0.15F;
        if (storm == null) {
            restoreWind();
            return;
        }

        WeatherManagerClient current = ClientTickHandler.getClientWeather();
        if (current == null) return;
        // A new weather manager means the cloud belonged to the old one, so it is removed there
        // and rebuilt later.
        if (manager != current) {
            restoreWind();
            if (manager != null && cloud != null) manager.removeStormObject(CLOUD_ID);
            manager = current;
            cloud = null;
        }

        double distance = Math.hypot(camera.x - storm.x(), camera.z - storm.z());
        // The cloud exists only within 1100 blocks horizontally of the storm and once the cloud256
        // particle is registered.
        if (distance < 1100 && ParticleRegistry.cloud256 != null) {
            if (cloud == null) createCloud();
        } else if (cloud != null) {
            manager.removeStormObject(CLOUD_ID);
            cloud = null;
        }

        // Gust swings between 0.7 and 1.1 over about 295 game ticks.
        float gust = (float) (0.9 + 0.2 * Math.sin(owner.getGameTime() / 47.0));
        WindManager wind = manager.getWindManager();
        if (intensity > 0.005F) {
            // Originals are captured only on the first override, so later ticks never save
            // overridden values.
            if (!windOwned) {
                savedWindSpeed = wind.windSpeedGlobal;
                savedWindCache = wind.cachedWindSpeedClient;
                savedWindAngle = wind.windAngleGlobal;
                windOwned = true;
            }
            wind.windSpeedGlobal = intensity * gust;
            wind.cachedWindSpeedClient = wind.windSpeedGlobal;
            wind.windAngleGlobal = -65.0F;
        } else {
            restoreWind();
        }

        // A stopped loop is replaced, so the sound restarts after stopping itself.
        if (intensity > 0.005F && (windSound == null || windSound.isStopped())) {
            windSound = new WindLoop(owner);
            mc.getSoundManager().play(windSound);
        }
    }

    private static void restoreWind() {
        // With no manager the saved values are dropped without restoring, though windOwned still
        // resets.
        if (windOwned && manager != null) {
            WindManager wind = manager.getWindManager();
            wind.windSpeedGlobal = savedWindSpeed;
            wind.cachedWindSpeedClient = savedWindCache;
            wind.windAngleGlobal = savedWindAngle;
        }
        windOwned = false;
    }

    private static void createCloud() {
        // tick is overridden to run only the client-side update.
        cloud = new StormObject(manager) {
            @Override
            public void tick() {
                tickClient();
            }
        };
        cloud.ID = CLOUD_ID;
        cloud.pos = new Vec3(storm.x(), StormObject.static_YPos_layer0, storm.z());
        cloud.posGround = new Vec3(storm.x(), 70, storm.z());
        cloud.posBaseFormationPos = cloud.pos;
        // The cloud radius is the larger half-extent plus 24 blocks.
        cloud.size = Math.max(storm.halfWidth(), storm.halfDepth()) + 24;
        cloud.maxSize = cloud.size;
        cloud.weatherMachineControlled = true;
        cloud.canBeDeadly = false;
        cloud.levelCurIntensityStage = StormObject.STATE_THUNDER;
        cloud.levelStormIntensityMax = StormObject.STATE_THUNDER;
        cloud.particleBehaviorFog = new ParticleBehaviorFog(cloud.pos);
        manager.addStormObject(cloud);
        // Fog particles sit on a 64-block grid over the island, each 18 to 49 blocks above the
        // cloud layer through (x + z) & 31, so the sheet is uneven.
        for (int x = -storm.halfWidth(); x <= storm.halfWidth(); x += 64) {
            for (int z = -storm.halfDepth(); z <= storm.halfDepth(); z += 64) {
                EntityRotFX p = cloud.spawnFogParticle(storm.x() + x, cloud.pos.y + 18 + ((x + z) & 31),
                        storm.z() + z, 0);
                p.setScale(90);
                p.setColor(0.32F, 0.35F, 0.39F);
                cloud.listParticlesCloud.add(p);
            }
        }
    }

    private static boolean outside(ClientLevel level, BlockPos pos) {
        // Outside means the chunk is loaded and the column's motion-blocking height is at or below
        // the block's y.
        return level.hasChunkAt(pos) && level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                pos.getX(), pos.getZ()) <= pos.getY();
    }

    private static final class WindLoop extends AbstractTickableSoundInstance {
        private final ClientLevel world;

        WindLoop(ClientLevel world) {
            super(SoundRegistry.get("streaming.wind_far"), SoundSource.WEATHER, RandomSource.create());
            this.world = world;
            this.looping = true;
            // Relative with no attenuation, so the loop plays at the listener rather than from a
            // world position.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            // The starting volume has a 0.01 floor, while tick may later set it to zero.
            this.volume = Math.max(0.01F, intensity * exposure * 0.7F);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // Stops itself once the level changes or strength drops to zero; the outer tick
            // creates a new loop when intensity rises again.
            if (world != owner || strength() == 0.0F) {
                stop();
                return;
            }
            volume = intensity * exposure * 0.7F;
            // Pitch wavers between 0.83 and 0.93.
            pitch = 0.88F + 0.05F * (float) Math.sin(world.getGameTime() / 53.0);
        }

        void finish() {
            stop();
        }
    }

    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        float amount = strength() * 0.7F;
        // Skipped when there is no storm strength or the camera is inside a fluid.
        if (amount == 0.0F || event.getCamera().getFluidInCamera() != FogType.NONE) return;
        // Blends each channel toward a fixed grey-blue by up to 70 percent, e.g. strength 1 keeps
        // 30 percent of the original red.
        event.setRed(event.getRed() * (1 - amount) + 0.57F * amount);
        event.setGreen(event.getGreen() * (1 - amount) + 0.63F * amount);
        event.setBlue(event.getBlue() * (1 - amount) + 0.69F * amount);
    }
}
