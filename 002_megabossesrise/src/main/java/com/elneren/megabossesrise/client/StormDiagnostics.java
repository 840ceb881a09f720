/*
 * Gathers counters and one-shot GL snapshots about storm particle drawing, and logs them at most
 * every five seconds while logging is on. Other client code reports stages, gates, native dust
 * decisions, shader application and draws into the shared static fields. beforeDraw and afterDraw
 * must bracket each draw, because afterDraw ends the GL_SAMPLES_PASSED query that beforeDraw may
 * begin, and the result is read on a later frame. tick prints the totals, resets them and re-arms
 * the shader and draw-input captures. The islandstormdebug client command forces a report, picks a
 * layer mode or toggles logging.
 */
package com.elneren.megabossesrise.client;

import com.elneren.megabossesrise.StormWindPolicy;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.lwjgl.BufferUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.lwjgl.opengl.GL33C.*;

@EventBusSubscriber(modid = "megabossesrise", value = Dist.CLIENT)
public final class StormDiagnostics {
    public static final Logger LOG = LoggerFactory.getLogger("MegaBossesRise.Storm");

    public enum Mode { ALL, CLOUDS, GRAINS }

    private static Mode mode = Mode.ALL;
    private static boolean logging = true;
    private static boolean captureShader = true;
    private static boolean captureInput = true;
    private static boolean colorWrites;
    private static boolean pendingQuery;
    private static boolean queryStarted;
    private static long nextReport;
    private static long lastDraw;
    private static long nextQuery;
    private static long draws;
    private static long vertices;
    private static long nativeAllowed;
    private static long nativeReplaced;
    private static int query;
    private static float minimumAlpha = 1.0F;
    private static float maximumAlpha;
    private static String shaderState = "not-applied";
    private static String lastGate = "startup";
    private static final Map<String, Long> stages = new LinkedHashMap<>();
    private static final Map<String, Long> gates = new LinkedHashMap<>();

    private StormDiagnostics() {}

    /**
     * ALL accepts everything, CLOUDS only cloud draws and GRAINS only non-cloud draws. With GRAINS
     * and cloud false, false == false gives true.
     */
    public static boolean include(boolean cloud) {
        return mode == Mode.ALL || cloud == (mode == Mode.CLOUDS);
    }

    /**
     * Drops evidence of a recent draw and re-arms the shader capture.
     */
    public static void reset() {
        lastDraw = 0L;
        colorWrites = false;
        captureShader = true;
        lastGate = "reset";
    }

    public static void stage(String name) {
        if (logging) stages.merge(name, 1L, Long::sum);
    }

    /**
     * lastGate updates even with logging off, so the next report still shows the latest reason.
     */
    public static void gate(String reason) {
        lastGate = reason;
        if (logging) gates.merge(reason, 1L, Long::sum);
    }

    public static void nativeDust(boolean replaced) {
        if (replaced) nativeReplaced++;
        else nativeAllowed++;
    }

    /**
     * True only when a draw ran within the last second and the last captured shader state had red,
     * green and blue writes enabled; lastDraw 0 means no draw yet.
     */
    public static boolean hasRecentDraw() {
        return lastDraw != 0L
                && System.nanoTime() - lastDraw < 1_000_000_000L
                && colorWrites;
    }

    /**
     * Captures once per report interval, since tick and reset re-arm captureShader. Alpha writes
     * are ignored when deciding colorWrites.
     */
    public static void shaderApplied(ShaderInstance shader) {
        if (!captureShader) return;
        captureShader = false;
        ByteBuffer mask = BufferUtils.createByteBuffer(4);
        glGetBooleanv(GL_COLOR_WRITEMASK, mask);
        colorWrites = mask.get(0) != 0 && mask.get(1) != 0 && mask.get(2) != 0;
        shaderState = "id=" + shader.getId()
                + ",bound=" + glGetInteger(GL_CURRENT_PROGRAM)
                + ",drawFbo=" + glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING)
                + ",colorMask=" + mask.get(0) + mask.get(1) + mask.get(2) + mask.get(3)
                + ",depthTest=" + glIsEnabled(GL_DEPTH_TEST)
                + ",depthWrite=" + glGetBoolean(GL_DEPTH_WRITEMASK)
                + ",blend=" + glIsEnabled(GL_BLEND)
                + ",texture=" + glGetInteger(GL_TEXTURE_BINDING_2D);
        if (logging) {
            LOG.info("[storm-diag] shader-applied {} compatibility={}",
                    shaderState, StormShaderCompatibility.status());
        }
    }

    public static void beforeDraw(RenderLevelStageEvent event) {
        if (logging && captureInput) {
            captureInput = false;
            LOG.info("[storm-diag] draw-input stage={} fbo={} mainFbo={} "
                            + "depthAttachment={} graphics={} vertexFormat={} pose={} "
                            + "modelView={} projection={}",
                    event.getStage(),
                    glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING),
                    Minecraft.getInstance().getMainRenderTarget().frameBufferId,
                    glGetFramebufferAttachmentParameteri(
                            GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT,
                            GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME),
                    Minecraft.getInstance().options.graphicsMode().get(),
                    StormParticleRenderType.PARTICLES.format(),
                    event.getPoseStack().last().pose(),
                    event.getModelViewMatrix(),
                    event.getProjectionMatrix());
        }
        // Checking availability first means the result is read without stalling on the GPU.
        if (pendingQuery
                && glGetQueryObjecti(query, GL_QUERY_RESULT_AVAILABLE) != 0) {
            if (logging) {
                LOG.info("[storm-diag] gpu depth-passing samples={} (does not prove final composite visibility)",
                        glGetQueryObjectui(query, GL_QUERY_RESULT));
            }
            pendingQuery = false;
        }
        // Only start a sample query when no other occlusion query is active
        if (logging && !pendingQuery && System.nanoTime() >= nextQuery
                && glGetQueryi(GL_SAMPLES_PASSED, GL_CURRENT_QUERY) == 0
                && glGetQueryi(GL_ANY_SAMPLES_PASSED, GL_CURRENT_QUERY) == 0) {
            // The query name is created once and reused, and a new measurement starts at most
            // every five seconds.
            if (query == 0) query = glGenQueries();
            glBeginQuery(GL_SAMPLES_PASSED, query);
            queryStarted = true;
            nextQuery = System.nanoTime() + 5_000_000_000L;
        }
    }

    public static void afterDraw(int count, float lowAlpha, float highAlpha,
                                 boolean successful) {
        // A query is ended only if this draw's beforeDraw began one; it then waits as pending
        // until a later beforeDraw reads it.
        if (queryStarted) {
            glEndQuery(GL_SAMPLES_PASSED);
            queryStarted = false;
            pendingQuery = true;
        }
        // Only successful draws with vertices update the totals, the alpha range and lastDraw;
        // other outcomes record a gate reason.
        if (successful && count > 0) {
            draws++;
            vertices += count;
            minimumAlpha = Math.min(minimumAlpha, lowAlpha);
            maximumAlpha = Math.max(maximumAlpha, highAlpha);
            lastDraw = System.nanoTime();
            gate("submitted");
        } else {
            gate(successful ? "zero-vertices" : "submission-failed");
        }
    }

    /**
     * The state supplier is evaluated only when a report is due, so its cost is paid at most every
     * five seconds.
     */
    public static void tick(Supplier<String> state) {
        if (!logging || Minecraft.getInstance().player == null
                || System.nanoTime() < nextReport) return;
        nextReport = System.nanoTime() + 5_000_000_000L;
        LOG.info("[storm-diag] state {} mode={} ready={} compatibility={} gate={} stages={} gates={} draws={} vertices={} alpha={}..{} nativeDust[replaced={},allowed={}] forces[{}] lastShader={}",
                state.get(), mode, StormParticleRenderType.ready(),
                StormShaderCompatibility.status(), lastGate, stages, gates, draws,
                vertices, minimumAlpha, maximumAlpha, nativeReplaced, nativeAllowed,
                StormWindPolicy.counts(), shaderState);
        stages.clear();
        gates.clear();
        nativeAllowed = nativeReplaced = vertices = draws = 0L;
        captureInput = true;
        captureShader = true;
        // Min and max restart from the opposite extremes so the next interval folds fresh values.
        minimumAlpha = 1.0F;
        maximumAlpha = 0.0F;
    }

    /**
     * Deletes a GL object, so this needs the GL context.
     */
    public static void close() {
        if (query != 0) glDeleteQueries(query);
        query = 0;
        pendingQuery = false;
    }

    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent e) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("islandstormdebug")
                .executes(c -> {
                    // A zero deadline makes the next tick report at once.
                    nextReport = 0L;
                    return reply(Component.translatable("message.megabossesrise.storm.report", mode.name()));
                });
        // Subcommands all, clouds and grains come from the lowercased enum names.
        for (Mode option : Mode.values()) {
            root.then(Commands.literal(option.name().toLowerCase(Locale.ROOT)).executes(c -> {
                mode = option;
                nextReport = 0L;
                return reply(Component.translatable("message.megabossesrise.storm.layers", mode.name()));
            }));
        }
        root.then(Commands.literal("logs_on").executes(c -> {
            logging = true;
            nextReport = 0L;
            return reply(Component.translatable("message.megabossesrise.storm.enabled"));
        }));
        root.then(Commands.literal("logs_off").executes(c -> {
            logging = false;
            return reply(Component.translatable("message.megabossesrise.storm.disabled"));
        }));
        e.getDispatcher().register(root);
    }

    /**
     * Brigadier treats the returned 1 as success; the message goes to the local player.
     */
    private static int reply(Component text) {
        Minecraft.getInstance().player.displayClientMessage(text, false);
        return 1;
    }
}
