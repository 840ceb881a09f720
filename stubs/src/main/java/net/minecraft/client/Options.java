// Stand-in for Minecraft's Options: the client settings, key mappings and their options file.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.sounds.SoundSource;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;
    public boolean hideGui;
    public boolean advancedItemTooltips;
    public String languageCode = "en_us";
    public List<String> resourcePacks = new ArrayList<>();
    public List<String> incompatibleResourcePacks = new ArrayList<>();
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov",
        value -> null, (caption, value) -> caption, new OptionInstance.IntRange(30, 110), 70, value -> { });
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance",
        value -> null, (caption, value) -> caption, new OptionInstance.IntRange(2, 32), 12, value -> { });
    private final Map<SoundSource, Float> soundVolumes = new EnumMap<>(SoundSource.class);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final File optionsFile;

    public Options(File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
        }
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUse, keyJump, keyShift, keyInventory));
        all.addAll(List.of(keyHotbarSlots));
        keyMappings = all.toArray(KeyMapping[]::new);
    }

    /** The text background opacity the player chose, 0..1; negative leaves it to each caller's default. */
    public float textBackgroundOpacity = -1.0F;

    public float getBackgroundOpacity(float fallback) {
        // Minecraft instead returns the fallback when the text background is limited to chat, and
        // the slider's value otherwise.
        return textBackgroundOpacity < 0.0F ? fallback : textBackgroundOpacity;
    }

    public File getFile() {
        return optionsFile;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles",
        value -> null, (caption, value) -> caption, value -> value, ParticleStatus.ALL, value -> { });
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>("options.graphics",
        value -> null, (caption, value) -> caption, value -> value, GraphicsStatus.FANCY, value -> { });

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return graphicsMode;
    }

    /** The render distance in chunks. */
    public int getEffectiveRenderDistance() {
        // Always the chosen distance. Minecraft caps it at the server's view distance once one has
        // been received.
        return renderDistance.get();
    }

    public float getSoundSourceVolume(SoundSource source) {
        return soundVolumes.getOrDefault(source, 1.0F);
    }

    public void setSoundCategoryVolume(SoundSource source, float volume) {
        soundVolumes.put(source, volume);
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /** Writes the language, packs and key bindings as name:value lines. */
    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("lang:" + languageCode);
        lines.add("resourcePacks:" + resourcePacks);
        lines.add("incompatibleResourcePacks:" + incompatibleResourcePacks);
        // Minecraft prefixes each binding name with key_ and writes the pack lists as JSON arrays.
        // Here they are bare names and List.toString text.
        for (KeyMapping mapping : keyMappings) lines.add(mapping.getName() + ":" + mapping.saveString());
        try {
            Files.createDirectories(optionsFile.toPath().toAbsolutePath().getParent());
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // Minecraft logs a failed save and carries on, while this stub throws.
            throw new IllegalStateException("Cannot save options to " + optionsFile, exception);
        }
    }
}
