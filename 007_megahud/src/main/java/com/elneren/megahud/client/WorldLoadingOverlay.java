/*
 * Replaces the vanilla world-creation and join screens with a painted panel while a singleplayer
 * world loads. onOpening records the integrated server when LevelLoadingScreen opens, and
 * onClientTick drops it once the server changes or the player is in the world past the loading
 * screens; owns() checks that state for every other entry point. When owned, onScreenPre cancels
 * the screen's own rendering and onScreenPost draws the panorama background, the panel, the text,
 * the progress bar and the stage markers from a WorldLoadingView. The static fields are shared
 * across events and reset at each new LevelLoadingScreen.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.HudSafeLayout;
import com.elneren.megacore.world.loading.WorldLoadProgress;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.progress.StoringChunkProgressListener;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Gates, owns and paints the singular startup/join presentation. */
public final class WorldLoadingOverlay {
    private static final int GOLD = 0xd5b77b;
    private static final int MUTED = 0xa5adb4;
    private static final int ERROR = 0xd58e82;
    /**
     * Labels for the stage row, indexed by stage number; the loop reads STAGES[i] for i below
     * WorldLoadingView.PHASES, so the array needs at least that many entries.
     */
    private static final String[] STAGES = {"sites", "structures", "roads", "spawn", "joining"};

    /**
     * The integrated server seen when loading began, compared by identity; null means nothing is
     * owned.
     */
    private static Object server;
    /**
     * Start of this load, used for the elapsed clock and the phase of the indeterminate bar
     * animation.
     */
    private static long startedNanos;
    private static long narratedAt;
    /**
     * Last narrated activity text and the time it was spoken, used to throttle narration.
     */
    private static String narrated = "";
    private static boolean roadOverlayLogged;
    private static PanoramaRenderer panorama;

    private WorldLoadingOverlay() {
    }

    static void onOpening(ScreenEvent.Opening event) {
        // A new LevelLoadingScreen starts a fresh presentation and resets the clock, the narration
        // and the once-per-load log flag.
        if (event.getNewScreen() instanceof LevelLoadingScreen) {
            server = Minecraft.getInstance().getSingleplayerServer();
            startedNanos = System.nanoTime();
            narrated = "";
            narratedAt = 0L;
            roadOverlayLogged = false;
        } else if (!(event.getNewScreen() instanceof ReceivingLevelScreen)) {
            server = null;
        }
    }

    private static boolean owns(Screen screen) {
        // Ownership needs all four: a captured server, that server still being the current
        // singleplayer server, a loading screen, and a layout whose panel is visible at this GUI
        // size.
        return server != null
            && server == Minecraft.getInstance().getSingleplayerServer()
            && (screen instanceof LevelLoadingScreen || screen instanceof ReceivingLevelScreen)
            && WorldLoadingLayout.measure(screen.width, screen.height).panel().visible();
    }

    /** Tells RoadArchitect to skip its own loading overlay while this presentation owns the screen. */
    public static boolean suppressesRoadArchitect(Screen screen) {
        if (!owns(screen)) return false;
        // Logs only once per load, because this is asked again on each frame.
        if (!roadOverlayLogged) {
            LogUtils.getLogger().info(
                "World loading presentation: RoadArchitect duplicate suppressed at source; screen={}, gui={}x{}",
                screen.getClass().getSimpleName(), screen.width, screen.height);
            roadOverlayLogged = true;
        }
        return true;
    }

    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Clears ownership when the integrated server differs from the one captured, or when a
        // player exists and no loading screen is showing.
        if (server != minecraft.getSingleplayerServer()
            || (minecraft.player != null
            && !(minecraft.screen instanceof LevelLoadingScreen)
            && !(minecraft.screen instanceof ReceivingLevelScreen))) {
            server = null;
        }
    }

    static void onScreenPre(ScreenEvent.Render.Pre event) {
        // Cancelling skips the vanilla screen drawing; onScreenPost paints the replacement in its
        // place.
        if (owns(event.getScreen())) event.setCanceled(true);
    }

    static void onScreenPost(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        if (!owns(screen)) return;
        Minecraft minecraft = Minecraft.getInstance();
        StoringChunkProgressListener listener = minecraft.getProgressListener();
        WorldLoadingView view = WorldLoadingView.resolve(
            WorldLoadProgress.snapshot(server),
            listener == null ? 0 : listener.getProgress(),
            minecraft.getSingleplayerServer().isReady(),
            screen instanceof ReceivingLevelScreen,
            startedNanos);
        WorldLoadingLayout layout = WorldLoadingLayout.measure(screen.width, screen.height);
        HudSafeLayout.Rect panel = layout.panel();
        GuiGraphics g = event.getGuiGraphics();
        Font font = minecraft.font;
        long now = System.nanoTime();

        background(g, screen.width, screen.height, event.getPartialTick());
        // Soft drop shadow offset 3 px down, kept at least 8 px inside the screen edges.
        g.fill(Math.max(8, panel.left() - 3), panel.top() + 3,
            Math.min(screen.width - 8, panel.right() + 3), Math.min(screen.height - 8, panel.bottom() + 3),
            0x28000000);
        g.fillGradient(panel.left(), panel.top(), panel.right(), panel.bottom(), 0xe6171d24, 0xed10161d);
        g.renderOutline(panel.left(), panel.top(), panel.width(), panel.height(), 0x504e4d45);
        g.fill(layout.left(), panel.top(), layout.left() + 28, panel.top() + 1, 0xffbca06c);

        // Clips all panel content to the layout columns, 10 px inside the panel's top and bottom;
        // the finally block always releases the scissor, even if drawing throws.
        g.enableScissor(layout.left(), panel.top() + 10, layout.right(), panel.bottom() - 10);
        try {
            // Below 300 px there is no room for the clock, so the title gets the whole width
            // instead of width minus 110.
            boolean elapsedVisible = layout.width() >= 300;
            text(g, font, tr("hud.megahud.loading.title"), layout.left(), layout.headerY(),
                elapsedVisible ? layout.width() - 110 : layout.width(), GOLD, false);
            if (elapsedVisible) {
                // Whole seconds, floored at zero; 125 s shows as "2:05".
                long elapsed = Math.max(0L, (now - startedNanos) / 1_000_000_000L);
                text(g, font, Component.translatable("hud.megahud.loading.elapsed",
                    String.format(Locale.ROOT, "%d:%02d", elapsed / 60L, elapsed % 60L)),
                    layout.right() - 106, layout.headerY(), 106, MUTED, true);
            }

            Component activity = tr(view.failed() > 0 ? "hud.megahud.loading.failed" : view.activityKey());
            g.pose().pushPose();
            try {
                g.pose().translate(layout.left(), layout.activityY(), 0f);
                g.pose().scale(layout.activityScale(), layout.activityScale(), 1f);
                // The pose is scaled, so the wrap width is divided by the scale to keep the scaled
                // text inside the layout; width 300 at scale 1.5 wraps at 200.
                wrapped(g, font, activity, 0, 0, (int) (layout.width() / layout.activityScale()),
                    layout.activityLines(), view.failed() > 0 ? ERROR : 0xf1eee6);
            } finally {
                g.pose().popPose();
            }
            if (layout.details() && !view.locationKey().isEmpty()) {
                text(g, font, Component.translatableWithFallback(view.locationKey(), ""),
                    layout.left(), layout.locationY(), layout.width(), MUTED, false);
            }

            // Precedence: failures, then unknown total (negative) as working, then zero as
            // finishing, then the spawn phase as a single percentage, otherwise "completed of
            // total".
            Component count = view.failed() > 0
                ? Component.translatable("hud.megahud.loading.failed_count", view.failed())
                : view.total() < 0 ? tr("hud.megahud.loading.working")
                : view.total() == 0 ? tr("hud.megahud.loading.finishing")
                : view.phase() == WorldLoadProgress.Phase.SPAWN
                    ? Component.translatable("loading.progress", view.completed())
                    : Component.translatable("hud.megahud.loading.completed", view.completed(), view.total());
            // The counter gets its measured width, capped at the layout width, and the stage
            // caption takes what is left minus a 16 px gap; the caption is dropped below 75 px.
            int countWidth = Math.min(layout.width(), font.width(HudSafeLayout.boundedSingleLine(count.getString(), 512)));
            int captionWidth = layout.width() - countWidth - 16;
            if (captionWidth >= 75) {
                text(g, font, Component.translatable("hud.megahud.loading.stage",
                    view.currentStage(), WorldLoadingView.PHASES),
                    layout.left(), layout.counterY(), captionWidth, MUTED, false);
            }
            text(g, font, count, layout.right() - countWidth, layout.counterY(), countWidth,
                view.failed() > 0 ? ERROR : 0xded7c9, true);
            progress(g, layout, view, now);

            for (int i = 0; i < WorldLoadingView.PHASES; i++) {
                int x = layout.stageLeft(i);
                // Stages before completedStages are done, the one equal to it is current and gets
                // an outline, and later ones are grey; on failure the current marker turns red.
                boolean current = i == view.completedStages();
                int color = i < view.completedStages() ? 0x96afa2
                    : current ? (view.failed() > 0 ? ERROR : GOLD) : 0x7d8692;
                if (current) g.renderOutline(x, layout.stagesY() + 1, 7, 7, 0xff000000 | color);
                g.fill(x + 2, layout.stagesY() + 3, x + 5, layout.stagesY() + 6, 0xff000000 | color);
                // Narrow layouts show stage numbers 1 to 5 instead of names.
                Component label = layout.stageLabels()
                    ? tr("hud.megahud.loading.step." + STAGES[i])
                    : Component.literal(Integer.toString(i + 1));
                text(g, font, label, x + 12, layout.stagesY(), layout.stageWidth(i) - 12, color, false);
            }

            // The footer hint is hidden once anything has failed.
            if (layout.footer() && view.failed() == 0) {
                g.fill(layout.left(), layout.footerY() - 10, layout.right(), layout.footerY() - 9, 0x263d454f);
                wrapped(g, font, tr("hud.megahud.world_loading.wait"), layout.left(), layout.footerY(),
                    layout.width(), 2, MUTED);
            }
            String narration = activity.getString();
            // Speaks only when the activity text changes and at least 2 s have passed; a change
            // inside that window is spoken on a later frame once the interval ends.
            if (!narration.equals(narrated) && now - narratedAt >= 2_000_000_000L) {
                minecraft.getNarrator().sayNow(activity);
                narrated = narration;
                narratedAt = now;
            }
        } finally {
            g.disableScissor();
        }
    }

    private static void background(GuiGraphics g, int width, int height, float partialTick) {
        // Flushes pending GUI draws before the panorama renders.
        g.flush();
        // The panorama is built lazily once and reused across frames and loads.
        if (panorama == null) panorama = new PanoramaRenderer(new CubeMap(
            ResourceLocation.withDefaultNamespace("textures/gui/title/background/panorama")));
        panorama.render(g, width, height, 1f, partialTick);
        g.fill(0, 0, width, height, 0x560a1018);
        g.fillGradient(0, 0, width, height / 2, 0x72080c12, 0x080c12);
        g.fillGradient(0, height / 3, width, height, 0x080c12, 0xed080c12);
        // Side vignette over one fifth of the width on each side, drawn as 32 strips whose alpha
        // falls from 64 at the edge to 2 inward; width 400 gives edge 80 and 2–3 px strips.
        int edge = Math.max(1, width / 5);
        for (int i = 0; i < 32; i++) {
            int x1 = edge * i / 32;
            int x2 = edge * (i + 1) / 32;
            int color = ((32 - i) * 2 << 24) | 0x080c12;
            g.fill(x1, 0, x2, height, color);
            g.fill(width - x2, 0, width - x1, height, color);
        }
    }

    private static void progress(GuiGraphics g, WorldLoadingLayout layout, WorldLoadingView view, long now) {
        g.fill(layout.left(), layout.barY(), layout.right(), layout.barY() + 5, 0xff343a42);
        // A failed load shows only the empty track.
        if (view.failed() > 0) return;
        int start = layout.left();
        int end;
        if (view.fraction() >= 0.0) {
            // Determinate fill: width 200 at fraction 0.25 fills 50 px.
            end = start + (int) (layout.width() * view.fraction());
        } else {
            // Indeterminate: a segment of at least 12 px slides across and back, with (1 − cos)/2
            // easing from 0 to 1 and back every 3.2 s.
            int segment = Math.max(12, layout.width() / 7);
            double wave = (1.0 - Math.cos((now - startedNanos) / 1_000_000_000.0 * Math.PI / 1.6)) / 2.0;
            start += (int) ((layout.width() - segment) * wave);
            end = start + segment;
        }
        if (end > start) {
            g.fillGradient(start, layout.barY(), end, layout.barY() + 5, 0xffd5b77b, 0xffad8d58);
            // One-pixel highlight at the leading edge of the fill.
            g.fill(Math.max(start, end - 1), layout.barY(), end, layout.barY() + 5, 0xffe8cf9d);
        }
    }

    private static Component tr(String key) {
        return Component.translatable(key);
    }

    private static void text(GuiGraphics g, Font font, Component text, int x, int y,
                             int width, int color, boolean right) {
        if (width <= 0) return;
        String bounded = HudSafeLayout.boundedSingleLine(text.getString(), 512);
        // Overlong text is cut to fit with room for an ellipsis, so the result stays within width.
        if (font.width(bounded) > width) {
            bounded = font.plainSubstrByWidth(bounded, Math.max(0, width - font.width("\u2026"))) + "\u2026";
        }
        // Right alignment places the text's end at x + width.
        g.drawString(font, bounded, right ? x + width - font.width(bounded) : x, y, color, false);
    }

    private static void wrapped(GuiGraphics g, Font font, Component text, int x, int y,
                                int width, int maximumLines, int color) {
        List<FormattedText> lines = font.getSplitter().splitLines(
            HudSafeLayout.boundedSingleLine(text.getString(), 512), width, Style.EMPTY);
        // Draws at most maximumLines lines spaced lineHeight + 2; when lines are cut off, the last
        // drawn line gets an ellipsis, and text() shortens it again if that ellipsis pushes it
        // past the width.
        for (int index = 0; index < Math.min(maximumLines, lines.size()); index++) {
            String line = lines.get(index).getString();
            if (index == maximumLines - 1 && lines.size() > maximumLines) line += "\u2026";
            text(g, font, Component.literal(line), x, y + index * (font.lineHeight + 2), width, color, false);
        }
    }
}
