/*
 * Keeps the latest snow and sand storm snapshots for the Overworld and turns them into client
 * visuals, atmosphere and audio. Each client tick, tickParticles picks the storm nearer the camera
 * and eases intensity and stormStrength toward that storm's strength. It also resamples a
 * heightmap window around the camera and steps FIELD. render draws FIELD and, for sand, the
 * distant mesh into BUFFER, and fog pulls the fog planes closer. All state is static and shared
 * between ticks and frames, and clear wipes it whenever the level, the snapshots or the session
 * changes.
 */
package com.elneren.megabossesrise.client;

import com.BreadRes.DesertStorms.client.StormAtmosphereController;
import com.BreadRes.DesertStorms.logic.SandstormManager;
import com.elneren.megabossesrise.WhiteIslandStorm;
import com.elneren.megacore.client.DedicatedWorldRenderBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import weather2.weathersystem.storm.StormObject;

/** Owns the particle field for the Island's active storms. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "megabossesrise")
public final class IslandStormRenderer {
    /**
     * Capacity is 1 << 20, that is 1,048,576; the buffer is closed only on game shutdown.
     */
    private static final DedicatedWorldRenderBuffer BUFFER =
            new DedicatedWorldRenderBuffer(1 << 20);

    /**
     * HALF = 64 gives a 129-wide window, so SURFACE holds 129 * 129 = 16,641 heights, stored row
     * by row in z and then x, centred on originX/originZ.
     */
    private static final int HALF = 64;
    private static final int WIDTH = HALF * 2 + 1;
    private static final int[] SURFACE = new int[WIDTH * WIDTH];
    private static final StormParticleField FIELD = new StormParticleField(1470152431L);
    private static final StormDistantSurface DISTANT = new StormDistantSurface();

    /**
     * The level the snapshots belong to; once it differs from the current level, the next tick
     * clears everything until receive is called again.
     */
    private static ClientLevel world;
    private static WhiteIslandStorm snow;
    private static WhiteIslandStorm sand;
    /**
     * The storm chosen for the camera on the latest tick; it is either snow, sand or null.
     */
    private static WhiteIslandStorm region;
    private static boolean sandy;
    /**
     * True once SURFACE holds heights for the current origin; exposed() returns false while it is
     * unset.
     */
    private static boolean sampled;
    private static int originX;
    private static int originZ;
    /**
     * Eased 20% of the gap per tick toward the storm strength at the camera; stormStrength eases
     * 8% per tick through StormApproach.approach.
     */
    private static float intensity;
    private static float stormStrength;
    /**
     * Unit wind direction and drift speed that the field uses; these defaults hold until the first
     * active tick.
     */
    private static double windX = 1.0;
    private static double windZ;
    private static double speed = 0.4;
    private static Vec3 previousCamera;

    private IslandStormRenderer() {
    }

    /**
     * Any change of level or snapshot clears first, so particles from an old storm never outlive
     * it. Snapshots are stored only for the Overworld; elsewhere they stay null after the clear.
     */
    public static void receive(WhiteIslandStorm white, WhiteIslandStorm desert) {
        ClientLevel level = Minecraft.getInstance().level;
        if (world != level || !Objects.equals(snow, white) || !Objects.equals(sand, desert)) {
            clear();
        }
        world = level;
        if (level != null && level.dimension() == Level.OVERWORLD) {
            snow = white;
            sand = desert;
        }
        StormDiagnostics.LOG.info("[storm-diag] snapshot dimension={} snow={} sand={}",
                level == null ? "none" : level.dimension().location(), white, desert);
    }

    /**
     * Also resets the audio, atmosphere and diagnostics singletons, so one call returns the whole
     * client storm state to idle.
     */
    private static void clear() {
        world = null;
        snow = null;
        sand = null;
        region = null;
        previousCamera = null;
        FIELD.clear();
        DISTANT.clear();
        sampled = false;
        intensity = 0;
        stormStrength = 0;
        AzhariqStormAudio.clear();
        StormAtmosphere.clear();
        StormDiagnostics.reset();
    }

    /**
     * True only while a visible sand storm is selected, the shader is ready and a draw happened
     * recently, so other sand visuals are replaced only while this one is really drawing.
     */
    public static boolean replacesSandVisuals() {
        return world != null && world == Minecraft.getInstance().level && sandy && region != null && intensity > 0.005
                && StormParticleRenderType.ready() && StormDiagnostics.hasRecentDraw();
    }

    /**
     * Uses the sand snapshot whatever the selected region is: a smoothstep over 160 blocks from
     * its footprint, times the altitude factor below the ceiling.
     */
    public static float sandAudibility(Vec3 camera) {
        return world != null && world == Minecraft.getInstance().level
                ? StormApproach.audible(sand, camera.x, camera.z) * StormVisibility.altitude(camera.y, ceiling())
                : 0;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Unloads of other levels are ignored.
        if (event.getLevel() == world) {
            clear();
        }
    }

    @SubscribeEvent
    public static void shutdown(GameShuttingDownEvent event) {
        clear();
        // BUFFER is closed only here; clear() leaves it open for reuse.
        BUFFER.close();
        StormDiagnostics.close();
        StormAtmosphere.close();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // The finally block means diagnostics still tick when tickParticles returns early or
        // throws.
        try {
            tickParticles();
        } finally {
            StormDiagnostics.tick(IslandStormRenderer::diagnosticState);
        }
    }

    private static void tickParticles() {
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level || mc.level == null || mc.player == null) {
            clear();
            return;
        }
        if (mc.isPaused()) return;

        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        WhiteIslandStorm selected = IslandWeatherSelection.choose(snow, sand, camera.x, camera.z);
        // A region change or a camera jump of more than 32 blocks (1024 = 32²) drops all particles
        // and eased values, so nothing streaks across the jump.
        if (!Objects.equals(region, selected)
                || previousCamera != null && previousCamera.distanceToSqr(camera) > 1024.0) {
            region = selected;
            FIELD.clear();
            DISTANT.clear();
            StormAtmosphere.clear();
            sampled = false;
            intensity = 0;
            stormStrength = 0;
        }
        region = selected;
        previousCamera = camera;
        // A reference comparison, so sandy is true only when the chosen object is the sand
        // snapshot itself.
        sandy = region != null && region == sand;
        float target = region == null ? 0 : region.strength(camera.x, camera.z);
        if (sandy && !SandstormManager.isActive()) target = 0;
        target *= StormVisibility.altitude(camera.y, ceiling());
        // For example, with target 1 starting from 0, intensity reads 0.2, 0.36, 0.488 over three
        // ticks.
        intensity += (target - intensity) * 0.2f;
        float phase = sandy ? (float) StormVisibility.phaseStrength(SandstormManager.getPhase().ordinal()) : 1;
        // Render distance in blocks, at least 64; for example, 12 chunks gives 192.
        int range = Math.max(64, mc.options.getEffectiveRenderDistance() * 16);
        // Visibility is 1 up to range blocks from the footprint and falls to 0 at range + 64; with
        // range 192, a distance of 224 gives fade(32, 64) = 0.5, so visible = 0.5.
        float visible = 1 - StormApproach.fade(
                range + 64 - StormApproach.distance(region, camera.x, camera.z),
                64.0);
        stormStrength = StormApproach.approach(stormStrength,
                sandy && SandstormManager.isActive() ? visible : 0);
        // Sand drives the atmosphere with the approach-based stormStrength, and snow drives it
        // with local intensity; both are scaled by the sand phase, which is 1 for snow.
        StormAtmosphere.update(region, sandy, (sandy ? stormStrength : intensity) * phase,
                ceiling());
        if (sandy && stormStrength > 0.0001f) DISTANT.update(world, camera, region, range);
        else if (DISTANT.valid()) {
            DISTANT.clear();
            StormAtmosphere.clearDistant();
        }

        // Fully idle: the field is emptied and a resample is forced for when the storm returns.
        if (intensity < 0.005 && target == 0 && stormStrength == 0) {
            intensity = 0;
            FIELD.clear();
            sampled = false;
            return;
        }
        if (region == null) return;

        // Resample when there is no sample yet, when the camera is more than 2 blocks from the
        // origin on either axis, or every 10 game ticks to catch terrain changes.
        if (!sampled || Math.abs(camera.x - originX) > 2 || Math.abs(camera.z - originZ) > 2
                || world.getGameTime() % 10 == 0) {
            sampleSurface(camera);
        }
        Vec3 wind = sandy ? SandstormManager.getCurrentWindVec() : new Vec3(0.91, 0, 0.42);
        double length = Math.hypot(wind.x, wind.z);
        // Wind near zero (length up to 0.001) falls back to +X, which avoids dividing by almost
        // nothing.
        windX = length > 1.0E-3 ? wind.x / length : 1;
        windZ = length > 1.0E-3 ? wind.z / length : 0;
        // Sand speed rises with the gust, up to +0.28. Snow swings ±0.1 on a sine with a period of
        // about 2π·47 ≈ 295 ticks.
        speed = 0.42 + (sandy ? StormAtmosphereController.getGust() * 0.28
                : 0.1 * Math.sin(world.getGameTime() / 47.0));

        // Inside a fluid no particles exist or spawn.
        if (mc.gameRenderer.getMainCamera().getFluidInCamera() != FogType.NONE) {
            FIELD.clear();
            return;
        }
        ParticleStatus quality = mc.options.particles().get();
        // Particle budget by setting, scaled by intensity and truncated; for example, 70 at
        // intensity 0.5 passes 35.
        int budget = quality == ParticleStatus.MINIMAL ? 20
                : quality == ParticleStatus.DECREASED ? 40 : 70;
        FIELD.tick(camera.x, camera.y, camera.z, windX, windZ, speed, sandy,
                (int) (budget * intensity), IslandStormRenderer::exposed);
    }

    /**
     * Builds a one-line key=value dump for diagnostics, splitting particles into clouds and grains
     * and counting columns in unloaded chunks.
     */
    private static String diagnosticState() {
        Minecraft mc = Minecraft.getInstance();
        Vec3 c = mc.gameRenderer.getMainCamera().getPosition();
        long clouds = FIELD.particles().stream().filter(p -> p.cloud).count();
        return "dimension=" + (mc.level == null ? "none" : mc.level.dimension().location())
                + ",snapshotWorldMatches=" + (world == mc.level)
                + ",camera=" + c
                + ",snow=" + snow + ",sand=" + sand + ",region=" + region
                + ",sandy=" + sandy + ",nativeActive=" + SandstormManager.isActive()
                + ",phase=" + SandstormManager.getPhase()
                + ",strength=" + (region == null ? 0 : region.strength(c.x, c.z))
                + ",intensity=" + intensity + ",ceiling=" + ceiling()
                + ",sampled=" + sampled
                + ",surface=" + surface(c.x, c.z)
                + ",unknownColumns=" + Arrays.stream(SURFACE)
                .filter(y -> y == Integer.MAX_VALUE).count()
                + ",exposed=" + exposed(c.x, c.y, c.z)
                + ",fluid=" + mc.gameRenderer.getMainCamera().getFluidInCamera()
                + ",clouds=" + clouds + ",grains=" + (FIELD.particles().size() - clouds)
                + ",quality=" + mc.options.particles().get()
                + ",wind=" + windX + "/" + windZ + ",speed=" + speed
                + ",atmosphere[" + StormAtmosphere.status() + "]"
                + ",audio[" + AzhariqStormAudio.status() + "]"
                + ",coverage[" + (sandy ? FIELD.coverage() : "legacy-snow") + "]";
    }

    private static double ceiling() {
        // StormObject's layer-0 Y plus 32; at or above it nothing counts as exposed, and the
        // altitude factor uses it too.
        return StormObject.static_YPos_layer0 + 32;
    }

    private static void sampleSurface(Vec3 camera) {
        originX = (int) Math.floor(camera.x);
        originZ = (int) Math.floor(camera.z);
        // Integer.MAX_VALUE marks columns whose chunk is not loaded, and those columns keep it.
        Arrays.fill(SURFACE, Integer.MAX_VALUE);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = -HALF; z <= HALF; z++) for (int x = -HALF; x <= HALF; x++) {
            pos.set(originX + x, 0, originZ + z);
            if (world.hasChunkAt(pos)) {
                SURFACE[(z + HALF) * WIDTH + x + HALF] = world.getHeight(
                        Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
            }
        }
        sampled = true;
        // Passes the grid's minimum corner and width so the atmosphere can index the same array.
        StormAtmosphere.surface(originX - HALF, originZ - HALF, WIDTH, SURFACE);
    }

    /**
     * Maps world x/z into the window; for example, origin 100 and x = 37.5 gives dx = 37 - 100 +
     * 64 = 1. Points outside return Integer.MAX_VALUE, the same as unloaded columns.
     */
    private static int surface(double x, double z) {
        int dx = (int) Math.floor(x) - originX + HALF;
        int dz = (int) Math.floor(z) - originZ + HALF;
        return dx < 0 || dz < 0 || dx >= WIDTH || dz >= WIDTH
                ? Integer.MAX_VALUE : SURFACE[dz * WIDTH + dx];
    }

    /**
     * A point is exposed only if it is in the storm footprint, below the ceiling, and above the
     * sampled surface as judged by StormVisibility.
     */
    private static boolean exposed(double x, double y, double z) {
        return sampled && region != null && region.strength(x, z) > 0 && y < ceiling()
                && StormVisibility.exposed(y, surface(x, z));
    }

    private static float daylight() {
        // 1 in full daylight; falls linearly to 0 as sky darkening reaches 11.
        return 1 - Math.clamp(world.getSkyDarken() / 11.0f, 0, 1);
    }

    /**
     * Runs last among handlers. Sand draws at AFTER_LEVEL and snow at AFTER_WEATHER; every other
     * stage is only logged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        StormDiagnostics.stage(event.getStage().toString());
        if (event.getStage() != (sandy ? RenderLevelStageEvent.Stage.AFTER_LEVEL
                : RenderLevelStageEvent.Stage.AFTER_WEATHER)) return;
        // Checks run in order, so the first failing reason is the one recorded.
        String gate = world == null ? "no-snapshot-world"
                : world != Minecraft.getInstance().level ? "world-mismatch"
                : region == null ? "outside-footprint"
                : intensity <= 0.005 && stormStrength <= 0.005 ? "zero-intensity"
                : !sampled ? "surface-not-sampled"
                : !StormParticleRenderType.ready() ? "shader-not-ready"
                : StormShaderCompatibility.shadowPass() ? "shadow-pass"
                : event.getCamera().getFluidInCamera() != FogType.NONE ? "camera-in-fluid" : null;
        if (gate != null) {
            StormDiagnostics.gate(gate);
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        Vector3f up = event.getCamera().getUpVector();
        // Left is negated to give the billboard's right axis.
        Vector3f right = new Vector3f(event.getCamera().getLeftVector()).negate();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float light = daylight();
        // Colours scale linearly with daylight; for example, sand at full light gives 0.65, 0.51,
        // 0.32.
        float red = sandy ? 0.19f + 0.46f * light : 0.23f + 0.53f * light;
        float green = sandy ? 0.14f + 0.37f * light : 0.29f + 0.51f * light;
        float blue = sandy ? 0.08f + 0.24f * light : 0.36f + 0.49f * light;
        float phase = sandy ? (float) StormVisibility.phaseStrength(SandstormManager.getPhase().ordinal()) : 1;
        boolean sheltered = !exposed(camera.x, camera.y, camera.z);
        boolean atmosphere = sandy && StormAtmosphere.active();
        // The sand path draws with the event's model-view on an identity stack and the event
        // projection with distance-to-origin sorting. The finally block restores the stack and the
        // saved projection and sorting.
        Matrix4f matrix = sandy ? event.getModelViewMatrix() : event.getPoseStack().last().pose();
        Matrix4f oldProjection = sandy ? new Matrix4f(RenderSystem.getProjectionMatrix()) : null;
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        if (sandy) {
            Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
            RenderSystem.getModelViewStack().pushMatrix().identity();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), VertexSorting.DISTANCE_TO_ORIGIN);
        }
        // These are arrays so the lambdas can update them. alpha[0] tracks the minimum from 1 and
        // alpha[1] the maximum from 0, over emitted vertex alphas.
        int[] vertices = {0};
        float[] alpha = {1, 0};
        boolean successful = false;
        try {
            StormDiagnostics.beforeDraw(event);
            BUFFER.draw(buffers -> {
            VertexConsumer v = buffers.getBuffer(sandy ? StormParticleRenderType.SAND : StormParticleRenderType.PARTICLES);
            // The distant mesh is drawn only when the atmosphere is not active.
            if (sandy && !atmosphere && StormDiagnostics.include(true)) {
                StormDistantMesh.emit(DISTANT, region, camera, right, up, stormStrength * phase,
                        ceiling(), world.getGameTime() + partial,
                        (px, py, pz, u, w, a, height) -> {
                            vertices[0]++;
                            alpha[0] = Math.min(alpha[0], a);
                            alpha[1] = Math.max(alpha[1], a);
                            v.addVertex(matrix, px, py, pz)
                                    .setColor(red, green, blue, a)
                                    .setUv(u, w)
                                    .setOverlay(height)
                                    .setLight(0)
                                    .setNormal(0, 1, 0);
                        });
            }
            for (StormParticleField.Particle p : FIELD.particles()) {
                if (!StormDiagnostics.include(p.cloud)) continue;
                // Interpolates between the last and current tick positions by the partial tick.
                double x = p.ox + (p.x - p.ox) * partial;
                double y = p.oy + (p.y - p.oy) * partial;
                double z = p.oz + (p.z - p.oz) * partial;
                if (!exposed(x, y, z)) continue;
                double distance = Math.sqrt(StormParticleField.distanceSq(x, y, z, camera.x, camera.y, camera.z));
                // Under shelter, clouds within size + 2 blocks of the camera are skipped so they
                // do not fill the view indoors.
                if (sheltered && p.cloud && distance < p.size + 2) continue;
                // Grains are tinted brighter and capped at 1; for example, red 0.65 becomes
                // 0.8775.
                float r = p.cloud ? red : Math.min(1, red * 1.35f);
                float g = p.cloud ? green : Math.min(1, green * 1.4f);
                float b = p.cloud ? blue : Math.min(1, blue * 1.6f);
                float strength = intensity * phase * region.strength(x, z)
                        * StormVisibility.particleOpacity(sandy, p.cloud);
                // An active atmosphere already gives the haze, so clouds drop to 10%.
                if (p.cloud && atmosphere) strength *= 0.1f;
                StormParticleMesh.emit(p, camera.x, camera.y, camera.z, right, up, partial, strength,
                        surface(x, z), (px, py, pz, u, w, a, height) -> {
                            vertices[0]++;
                            alpha[0] = Math.min(alpha[0], a);
                            alpha[1] = Math.max(alpha[1], a);
                            v.addVertex(matrix, px, py, pz)
                                    .setColor(r, g, b, a)
                                    .setUv(u, w)
                                    .setOverlay(height)
                                    .setLight(0)
                                    .setNormal(0, 1, 0);
                        });
            }
            });
            // Stays false if the draw throws, and afterDraw receives that result.
            successful = true;
        } finally {
            StormDiagnostics.afterDraw(vertices[0], alpha[0], alpha[1], successful);
            if (sandy) {
                RenderSystem.getModelViewStack().popMatrix();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            }
        }
    }

    /**
     * Also runs on fog already cancelled, and last. The far plane is only ever reduced: far·(1−i)
     * + fogEnd·i, so with a far of 200, a fogEnd of 40 and i = 0.5 it becomes 120. Cancelling
     * makes NeoForge apply the new planes.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void fog(ViewportEvent.RenderFog event) {
        if (world == null || world != Minecraft.getInstance().level || intensity <= 0.005 || region == null
                || event.getCamera().getFluidInCamera() != FogType.NONE) return;
        Vec3 camera = event.getCamera().getPosition();
        if (!exposed(camera.x, camera.y, camera.z)) return;
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), StormVisibility.fogStart(sandy)));
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), event.getFarPlaneDistance() * (1 - intensity)
                + StormVisibility.fogEnd(sandy) * intensity));
        event.setCanceled(true);
    }
}
