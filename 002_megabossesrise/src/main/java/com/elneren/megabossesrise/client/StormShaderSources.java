/*
 * Patches a shader pack's GLSL sources with storm-atmosphere hooks, but only after the pack's
 * files match fixed SHA-256 digests. begin checks the listed files under a pack root, then records
 * that root in a thread-local and sets a volatile support flag. adapt turns each loaded file path
 * into a root-relative key and passes it to rewrite, which splices code around exact text anchors
 * and appends the bundled atmosphere GLSL to the common library. Any anchor that is missing or
 * repeated throws IllegalStateException rather than producing a half-patched shader.
 */
package com.elneren.megabossesrise.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Injects the island atmosphere hooks into audited shader pack sources; packs whose
 * sources do not match the known hashes keep their original sources.
 */
public final class StormShaderSources {
    /**
     * Maps each relative path, written with forward slashes, to the expected lowercase hex SHA-256
     * of the whole file; the same keys are the cases rewrite handles.
     */
    public static final Map<String, String> REFERENCES = Map.of(
            "lib/common.glsl", "f3df7c6fb66298938e635e71655f36bd6be50750785f9b8a7ee89dd378f5c7c0",
            "lib/lighting/mainLighting.glsl", "090549a55c400d841ca15362a3e8d65ebf08e3dba809536997114d4e53757ff6",
            "lib/materials/materialMethods/reflections.glsl", "31a3e7208fe07a84f19a56517174bf6f4e67becbd92b557df716127d92c057e5",
            "program/composite1.glsl", "b9ef8ce2b6b7196c7e501841c821b6afd18183f94f8d90bb93b68340c27361e7");
    /**
     * Per thread: adapt patches only on the thread that called begin successfully, and every other
     * thread sees null and gets sources unchanged.
     */
    private static final ThreadLocal<Path> ROOT = new ThreadLocal<>();
    /**
     * Volatile so any thread reads the outcome of the latest begin, unlike ROOT, which is visible
     * only to its own thread.
     */
    private static volatile boolean supported;

    private StormShaderSources() {
    }

    public static boolean supported() {
        return supported;
    }

    public static void begin(Path root) {
        // Cleared first so a failed check leaves no earlier root or support flag active.
        ROOT.remove();
        supported = false;
        try {
            for (var entry : REFERENCES.entrySet()) {
                // A missing file makes readAllBytes throw, which lands in the same catch as a
                // digest mismatch.
                byte[] bytes = Files.readAllBytes(root.resolve(entry.getKey()));
                String hash = HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(bytes));
                // One mismatching file rejects the whole pack, so ROOT stays unset and supported
                // stays false.
                if (!hash.equals(entry.getValue())) {
                    throw new IOException("changed " + entry.getKey());
                }
            }
            ROOT.set(root);
            supported = true;
            LoggerFactory.getLogger("IslandAtmosphere")
                    .info("[storm-atmosphere] audited Complementary r5.8.1 source adapter enabled");
        } catch (Exception mismatch) {
            LoggerFactory.getLogger("IslandAtmosphere")
                    .info("[storm-atmosphere] pack not supported; original sources retained ({})",
                            mismatch.getMessage());
        }
    }

    public static String adapt(Path path, String source) {
        Path root = ROOT.get();
        // Paths outside the verified root, and every call on a thread without a verified root,
        // pass through unchanged.
        if (root == null || !path.startsWith(root)) return source;
        // Backslashes are normalised so Windows paths match the keys, e.g.
        // lib\lighting\mainLighting.glsl becomes lib/lighting/mainLighting.glsl.
        String relative = root.relativize(path).toString().replace('\\', '/');
        return rewrite(relative, source);
    }

    public static String rewrite(String path, String source) {
        return switch (path) {
            case "lib/common.glsl" -> source + "\n" + atmosphere();
            case "lib/lighting/mainLighting.glsl" -> {
                // The first hook declares megaSun and dims the sun colour by up to 55 percent,
                // e.g. megaSun 1 leaves 0.45 of lightColorM; the second hook reuses megaSun to cut
                // highlights by up to 85 percent, so it relies on the first hook's declaration
                // appearing earlier.
                source = once(source,
                        "vec3 sceneLighting = lightColorM * shadowLightMult + ambientColorM * ambientMult;",
                        """
                        #ifdef OVERWORLD
                            float megaSun = MegaStormDensity(playerPos + vec3(0.0, 0.8, 0.0)) * megaStormState.y;
                            lightColorM *= 1.0 - 0.55 * clamp(megaSun, 0.0, 1.0);
                        #endif
                        vec3 sceneLighting = lightColorM * shadowLightMult + ambientColorM * ambientMult;
                        """);
                source = once(source,
                        "color.rgb += lightHighlight;",
                        """
                        #ifdef OVERWORLD
                            lightHighlight *= 1.0 - 0.85 * clamp(megaSun, 0.0, 1.0);
                        #endif
                        color.rgb += lightHighlight;
                        """);
                yield source;
            }
            case "lib/materials/materialMethods/reflections.glsl" -> {
                // Assigns refDist right after lViewPosR so the reflection exits below can pass the
                // distance from the view position to the reflected point.
                source = once(source,
                        "float lViewPosR = length(viewPosR);",
                        "float lViewPosR = length(viewPosR);\nrefDist = length(viewPosR - viewPos);");
                // split with limit -1 keeps trailing empty pieces, so a length of 3 means exactly
                // two return statements, and both get the hook.
                if (source.split("return reflection;", -1).length != 3) {
                    throw new IllegalStateException("Changed native reflection exits");
                }
                yield source.replace("return reflection;", """
#ifdef OVERWORLD
    reflection.rgb = MegaStormReflection(reflection.rgb, playerPos,
        normalize(reflect(nViewPos, normalMR)), refDist);
#endif
return reflection;
""");
            }
            // The tint is mixed in before the pow 2.2 step and only where z0 exceeds 0.56 and
            // megaStormState.x exceeds 0.001; megaT of 1 leaves colour unchanged, while 0 gives
            // the full tint and zeroes volumetricEffect.
            case "program/composite1.glsl" -> once(source,
                    "color = pow(color, vec3(2.2));",
                    """
                    #ifdef OVERWORLD
                        // Full composed scene, after material reflections/refraction/rain. The closest
                        // water surface limits the air path; its reflection was attenuated separately.
                        if (z0 > 0.56 && megaStormState.x > 0.001) {
                            vec3 megaPos = ViewToPlayer(viewPos.xyz);
                            float megaT = MegaStormTransmission(vec3(0.0), normalize(megaPos), lViewPos, false);
                            color = mix(megaStormTint.rgb, color, megaT);
                            volumetricEffect.rgb *= megaT;
                        }
                    #endif
                    color = pow(color, vec3(2.2));
                    """);
            // Any file not listed here is returned as is.
            default -> source;
        };
    }

    private static String once(String source, String needle, String replacement) {
        // The needle must occur exactly once, so replace edits one known spot; absence and
        // duplicates both throw.
        if (source.indexOf(needle) < 0 || source.indexOf(needle) != source.lastIndexOf(needle)) {
            throw new IllegalStateException("Changed shader hook: " + needle);
        }
        return source.replace(needle, replacement);
    }

    /**
     * Reads the bundled GLSL afresh on each call; a missing resource or read error surfaces as
     * IllegalStateException.
     */
    public static String atmosphere() {
        try (InputStream stream = StormShaderSources.class.getResourceAsStream(
                "/assets/megabossesrise/shaders/island_atmosphere.glsl")) {
            if (stream == null) throw new IOException("missing atmosphere resource");
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }
}
