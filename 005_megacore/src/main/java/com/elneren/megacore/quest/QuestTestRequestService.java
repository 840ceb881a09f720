/*
 * Polls a request file in the config folder on a single-player server and applies a quest test
 * stage to the first online player. The request is read once and deleted. A result line is then
 * written to a sibling file. The text "restore" calls QuestTestStageService.restore, and "<act>
 * <stage>" calls QuestTestStageService.activate.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

/** File bridge for local quest test stage requests in single player. */
public final class QuestTestRequestService {
  public static final String REQUEST_FILE = "megacore-test-stage.request";
  public static final String RESULT_FILE = "megacore-test-stage.result";
  /**
   * The file is checked once every 20 server ticks, not on every tick.
   */
  private static final int CHECK_INTERVAL_TICKS = 20;

  private QuestTestRequestService() {}

  public static void tick(MinecraftServer server) {
    if (!server.isSingleplayer() || server.getTickCount() % CHECK_INTERVAL_TICKS != 0) return;
    Path request = FMLPaths.CONFIGDIR.get().resolve(REQUEST_FILE);
    if (!Files.isRegularFile(request)) return;
    // The request file stays in place until a player is online, so it is handled once someone
    // joins.
    ServerPlayer player = server.getPlayerList().getPlayers().stream().findFirst().orElse(null);
    if (player == null) return;
    Path result = FMLPaths.CONFIGDIR.get().resolve(RESULT_FILE);
    try {
      String rawStage = Files.readString(request, StandardCharsets.UTF_8).trim();
      // The request is deleted before it is acted on, so a request that fails is not run again on
      // the next check.
      Files.deleteIfExists(request);
      if ("restore".equalsIgnoreCase(rawStage)) {
        boolean restored = QuestTestStageService.restore(player);
        writeResult(result, restored ? "OK|restored" : "ERROR|no_backup");
        return;
      }
      // Splitting on runs of whitespace turns "2  3" into ["2", "3"].
      String[] requestParts = rawStage.split("\\s+");
      if (requestParts.length != 2) {
        // Requests must be "<act> <stage>".
        writeResult(result, "ERROR|invalid_stage_address");
        return;
      }
      // A non-numeric part throws NumberFormatException, which is caught below and reported as
      // invalid_stage_number.
      int act = Integer.parseInt(requestParts[0]);
      int stage = Integer.parseInt(requestParts[1]);
      QuestTestStageService.ActivationResult activation =
        QuestTestStageService.activate(player, act, stage);
      if (activation == null) {
        writeResult(result, "ERROR|unknown_stage_address|" + rawStage);
        return;
      }
      // For example, act 2 stage 3 writes "OK|act|2|stage|3|<name>|clean|<quest id>|<player
      // name>".
      writeResult(result, "OK|act|" + activation.act()
        + "|stage|" + activation.stage()
        + "|" + activation.name()
        + "|clean|" + activation.questId()
        + "|" + player.getGameProfile().getName());
      MegaCore.LOGGER.warn(
        "Applied local quest test act {}, stage {} ({}) to {}",
        activation.act(), activation.stage(), activation.questId(), player.getGameProfile().getName());
    } catch (NumberFormatException exception) {
      writeResultSafely(result, "ERROR|invalid_stage_number");
      MegaCore.LOGGER.error("Invalid local quest test stage request", exception);
    } catch (IOException exception) {
      MegaCore.LOGGER.error("Could not process local quest test stage request {}", request, exception);
    }
  }

  private static void writeResult(Path result, String value) throws IOException {
    // Overwrites any earlier result, so the file always holds just the latest outcome.
    Files.writeString(result, value + System.lineSeparator(), StandardCharsets.UTF_8);
  }

  private static void writeResultSafely(Path result, String value) {
    try {
      writeResult(result, value);
    } catch (IOException exception) {
      MegaCore.LOGGER.error("Could not write local quest test stage result {}", result, exception);
    }
  }
}
