/*
 * Holds the client's combat preferences, loaded once from megacore-combat-client.json in the
 * config directory. Defaults are written when the file is absent. get caches the instance, so
 * every caller shares one object, and field edits reach disk only when save is called. Non-finite
 * camera numbers fail the load, while finite ones are clamped into range.
 */
package com.elneren.megacore.client;

import com.google.gson.GsonBuilder;
import com.elneren.megacore.MegaCore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/** Client combat preferences, stored as JSON in the config directory. */
public final class CombatClientSettings {
  public boolean animatedFirstPerson = true; public boolean firstPersonBody = true;
  public boolean trails = true; public boolean cameraAction = true;
  public boolean fallAnimation = true; public boolean lockTurnsCamera = true;
  public boolean aimCamera = true;
  public boolean holdGuard = true; public boolean debugHitboxes = false;
  /**
   * get enforces these ranges: aimHorizontal and aimVertical -2..2, aimZoom 0..3, and
   * turnSmoothing 0.01..1.
   */
  public float aimHorizontal = -0.5F; public float aimVertical = 0F; public float aimZoom = 0.6F;
  public float turnSmoothing = 0.35F;
  private static CombatClientSettings current;
  private static final Path PATH = FMLPaths.CONFIGDIR.get()
      .resolve("megacore-combat-client.json");

  public static synchronized CombatClientSettings get() {
    if (current != null) return current;
    try {
      // Gson starts from the no-argument constructor, so fields missing from the file keep the
      // defaults declared above.
      current = Files.exists(PATH)
          ? new GsonBuilder().create().fromJson(Files.readString(PATH), CombatClientSettings.class)
          : new CombatClientSettings();
      // Gson yields null for an empty file, and that case falls back to defaults.
      if (current == null) current = new CombatClientSettings();
      if (!Float.isFinite(current.aimHorizontal) || !Float.isFinite(current.aimVertical)
          || !Float.isFinite(current.aimZoom) || !Float.isFinite(current.turnSmoothing)) {
        throw new IllegalArgumentException("Nonfinite camera setting");
      }
      current.aimHorizontal = Math.clamp(current.aimHorizontal, -2F, 2F);
      current.aimVertical = Math.clamp(current.aimVertical, -2F, 2F);
      current.aimZoom = Math.clamp(current.aimZoom, 0F, 3F);
      // A stored turnSmoothing of 0 becomes 0.01 in memory.
      current.turnSmoothing = Math.clamp(current.turnSmoothing, 0.01F, 1F);
      // The file is written only when it is missing, so an existing file keeps its unclamped
      // values until save is called.
      if (!Files.exists(PATH)) save();
      return current;
    } catch (Exception error) {
      // Clearing the cache makes the next get retry the load instead of returning a half-validated
      // instance.
      current = null;
      throw new IllegalStateException("Cannot load " + PATH, error);
    }
  }

  /**
   * Writes whatever current holds. Write failures are logged and not rethrown.
   */
  public static void save() {
    try {
      Files.createDirectories(PATH.getParent());
      Files.writeString(PATH, new GsonBuilder().setPrettyPrinting().create().toJson(current)
          + System.lineSeparator());
    } catch (IOException error) {
      MegaCore.LOGGER.error("Cannot save combat preferences {}", PATH, error);
    }
  }
}
