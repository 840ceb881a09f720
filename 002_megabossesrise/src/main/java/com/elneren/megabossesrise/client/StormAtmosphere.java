/*
 * Holds the current storm settings and two height grids, and hands them to the Iris shader
 * pipeline through reflection as five per-frame vec4 uniforms and two dynamic samplers. The near
 * grid always uses one block per cell, and the far grid uses the step its caller gives. Uniform
 * suppliers compute camera-relative values each frame. Each sampler supplier lazily creates an
 * R32F texture for its grid and re-uploads it only after the grid changes, saving and restoring GL
 * unpack state around the upload. active() is true only once both registrations succeeded, shader
 * sources are supported and a pack is in use.
 */
package com.elneren.megabossesrise.client;

import com.elneren.megabossesrise.WhiteIslandStorm;

import java.lang.reflect.Method;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.lwjgl.opengl.GL33C.*;

public final class StormAtmosphere {
    private static final Logger LOG = LoggerFactory.getLogger("MegaBossesRise.Storm");
    /**
     * A null region means no storm, and state() and footprint() then return zero vectors.
     */
    private static WhiteIslandStorm region;
    private static boolean sand;
    private static float strength;
    private static float ceiling;

    private static final Surface near = new Surface();
    private static final Surface far = new Surface();
    private static boolean uniformsRegistered;
    private static boolean samplerRegistered;
    /**
     * Upload counters shown by status(); nextUploadLog is a System.nanoTime deadline that
     * throttles repeated upload logging.
     */
    private static long uploads;
    private static long normalizedUploads;
    private static long nextUploadLog;

    private StormAtmosphere() {
    }

    /**
     * Only stores values for the next uniform read; the grids are untouched, and the ceiling is
     * narrowed to float for the uniform.
     */
    public static void update(WhiteIslandStorm selected, boolean sandy, float amount, double top) {
        region = selected;
        sand = sandy;
        strength = amount;
        ceiling = (float) top;
    }

    public static void surface(int originX, int originZ, int gridWidth, int[] data) {
        near.set(originX, originZ, gridWidth, 1, data);
    }

    public static void distantSurface(int originX, int originZ, int gridWidth, int step, int[] data) {
        far.set(originX, originZ, gridWidth, step, data);
    }

    public static void clearDistant() {
        far.clear();
    }

    /**
     * CPU-side height snapshot plus the GL texture name it uploads to; dirty means the heights
     * changed since the last upload.
     */
    private static final class Surface {
        int x;
        int z;
        int width;
        int step = 1;
        int texture;
        /**
         * A one-element placeholder matches upload's size of max(1, width), so an empty surface
         * uploads as a 1x1 texture far above any storm.
         */
        float[] heights = {10000.0F};
        boolean dirty = true;

        void set(int originX, int originZ, int gridWidth, int cellStep, int[] data) {
            // Multiplying as long keeps huge widths from overflowing int; 46341 squared, for
            // example, exceeds Integer.MAX_VALUE and would otherwise wrap.
            if (gridWidth <= 0 || data == null || (long) gridWidth * gridWidth != data.length) {
                LOG.error("[storm-texture] invalid surface origin=[{},{}] width={} elements={}",
                        originX, originZ, gridWidth, data == null ? -1 : data.length);
                throw new IllegalArgumentException("Storm surface must contain exactly width * width heights");
            }
            x = originX;
            z = originZ;
            width = gridWidth;
            step = cellStep;
            // A fresh array is filled, so the caller's int array is not kept.
            heights = new float[data.length];
            // Integer.MAX_VALUE marks a column without ground; map it far above any storm
            for (int i = 0; i < data.length; i++) {
                heights[i] = data[i] == Integer.MAX_VALUE ? 10000.0F : data[i];
            }
            dirty = true;
        }

        /**
         * Keeps the texture name; width 0 makes grid() report step 0 and makes the next upload a
         * 1x1 placeholder.
         */
        void clear() {
            width = 0;
            heights = new float[] {10000.0F};
            dirty = true;
        }

        /**
         * Deletes the texture, so this needs the GL context; a zero name makes the next upload
         * generate a new one.
         */
        void close() {
            clear();
            if (texture != 0) {
                glDeleteTextures(texture);
            }
            texture = 0;
        }

        /**
         * Origin relative to the camera, then width and step. With origin x 100 and camera x 90.5,
         * the first component is 9.5; step becomes 0 when the grid is empty.
         */
        Vector4f grid() {
            Vec3 c = camera();
            return new Vector4f((float) (x - c.x), (float) (z - c.z), width, width > 0 ? step : 0.0F);
        }

        /**
         * Called by Iris each time it reads the sampler; it re-uploads only if dirty.
         */
        int texture() {
            return upload(this);
        }
    }

    /**
     * Sand and ceiling are kept, but a null region already makes state() and footprint() zero.
     */
    public static void clear() {
        region = null;
        strength = 0.0F;
        near.clear();
        far.clear();
    }

    public static void close() {
        clear();
        near.close();
        far.close();
        uploads = 0;
        normalizedUploads = 0;
        nextUploadLog = 0;
    }

    public static boolean active() {
        return StormShaderSources.supported()
                && uniformsRegistered
                && samplerRegistered
                && StormShaderCompatibility.packInUse();
    }

    public static String status() {
        return "source=" + StormShaderSources.supported()
                + ",uniforms=" + uniformsRegistered
                + ",sampler=" + samplerRegistered
                + ",active=" + active()
                + ",grid=" + near.width
                + ",farGrid=" + far.width
                + ",strength=" + strength
                + ",uploads=" + uploads
                + ",normalizedUnpack=" + normalizedUploads;
    }

    private static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    /**
     * Because && binds tighter than ||, zero is returned only when both grids are empty, or when
     * there is no level or region. Otherwise the vector is strength, sand flag, camera y and
     * ceiling.
     */
    private static Vector4f state() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || region == null || near.width == 0 && far.width == 0)
            return new Vector4f();
        return new Vector4f(strength, sand ? 1.0F : 0.0F, (float) camera().y, ceiling);
    }

    /**
     * Region x and z relative to the camera, followed by its half width and half depth.
     */
    private static Vector4f footprint() {
        if (region == null)
            return new Vector4f();
        Vec3 c = camera();
        return new Vector4f((float) (region.x() - c.x), (float) (region.z() - c.z),
                region.halfWidth(), region.halfDepth());
    }

    private static Vector4f grid() {
        return near.grid();
    }

    private static Vector4f tint() {
        ClientLevel level = Minecraft.getInstance().level;
        // Light is 1 under a clear sky and 0 at a sky darkening of 11 or more. At light 1 the sand
        // tint is (0.65, 0.51, 0.32) and the other tint is (0.76, 0.80, 0.85); at light 0 they are
        // the bare constants.
        float light = level == null ? 0.0F : 1.0F - Math.clamp(level.getSkyDarken() / 11.0F, 0.0F, 1.0F);
        return sand
                ? new Vector4f(0.19F + 0.46F * light, 0.14F + 0.37F * light, 0.08F + 0.24F * light, 0.0F)
                : new Vector4f(0.23F + 0.53F * light, 0.29F + 0.51F * light, 0.36F + 0.49F * light, 0.0F);
    }

    /**
     * Resolves UniformUpdateFrequency and UniformHolder.uniform4f through the holder's class
     * loader, then registers five suppliers. Any reflective failure becomes an
     * IllegalStateException and leaves uniformsRegistered false.
     */
    @SuppressWarnings("unchecked")
    public static void uniforms(Object holder) {
        try {
            ClassLoader loader = holder.getClass().getClassLoader();
            Class<? extends Enum> frequency = (Class<? extends Enum>) Class.forName(
                    "net.irisshaders.iris.gl.uniform.UniformUpdateFrequency", false, loader);
            Class<?> contract = Class.forName("net.irisshaders.iris.gl.uniform.UniformHolder", false, loader);
            Method method = contract.getMethod("uniform4f", frequency, String.class, Supplier.class);
            Object frame = Enum.valueOf(frequency, "PER_FRAME");
            method.invoke(holder, frame, "megaStormState", (Supplier<Vector4f>) StormAtmosphere::state);
            method.invoke(holder, frame, "megaStormRegion", (Supplier<Vector4f>) StormAtmosphere::footprint);
            method.invoke(holder, frame, "megaStormGrid", (Supplier<Vector4f>) StormAtmosphere::grid);
            // The far grid is bound to the far Surface instance directly, while the near one goes
            // through the static grid().
            method.invoke(holder, frame, "megaStormFarGrid", (Supplier<Vector4f>) far::grid);
            method.invoke(holder, frame, "megaStormTint", (Supplier<Vector4f>) StormAtmosphere::tint);
            uniformsRegistered = true;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Audited Iris atmosphere uniform ABI changed", error);
        }
    }

    /**
     * addDynamicSampler reports success as a boolean. The flag turns true only when both samplers
     * were added, and |= keeps it true after any later call.
     */
    public static void sampler(Object holder) {
        try {
            Class<?> contract = Class.forName("net.irisshaders.iris.gl.sampler.SamplerHolder", false,
                    holder.getClass().getClassLoader());
            boolean added = (boolean) contract.getMethod("addDynamicSampler", IntSupplier.class, String[].class)
                    .invoke(holder, (IntSupplier) near::texture, new String[] {"megaStormSurface"});
            boolean distant = (boolean) contract.getMethod("addDynamicSampler", IntSupplier.class, String[].class)
                    .invoke(holder, (IntSupplier) far::texture, new String[] {"megaStormDistantSurface"});
            samplerRegistered |= added && distant;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Audited Iris atmosphere sampler ABI changed", error);
        }
    }

    private static int upload(Surface surface) {
        // A newly generated name has no image yet, so it is forced dirty.
        if (surface.texture == 0) {
            surface.texture = glGenTextures();
            surface.dirty = true;
        }
        int texture = surface.texture;
        if (surface.dirty) {
            int size = Math.max(1, surface.width);
            float[] pixels = surface.heights;
            if ((long) size * size != pixels.length)
                throw new IllegalStateException("Inconsistent storm surface snapshot");
            UnpackState previous = UnpackState.capture();
            // Normalized counts uploads where the incoming unpack state differed from tightly
            // packed floats and had to be changed.
            boolean normalized = !previous.packedFloats();
            // Logs the first upload ever, then at most every 30 seconds, and only for uploads that
            // needed normalizing.
            boolean report = uploads == 0 || normalized && System.nanoTime() >= nextUploadLog;
            if (report) {
                LOG.info("[storm-texture] upload_begin texture={} origin=[{},{}] size={} elements={} incoming={}",
                        texture, surface.x, surface.z, size, pixels.length, previous);
                nextUploadLog = System.nanoTime() + 30_000_000_000L;
            }
            try {
                // Unbinding the pixel unpack buffer makes glTexImage2D read the Java array instead
                // of treating it as a buffer offset.
                previous.preparePackedFloats();
                glBindTexture(GL_TEXTURE_2D, texture);
                // Nearest filtering and edge clamping keep heights from blending between columns
                // and make lookups outside the grid take edge values.
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
                glTexImage2D(GL_TEXTURE_2D, 0, GL_R32F, size, size, 0, GL_RED, GL_FLOAT, pixels);
            } catch (RuntimeException | Error error) {
                LOG.error("[storm-texture] upload_failed texture=" + texture
                        + " size=" + size
                        + " incoming=" + previous, error);
                throw error;
            } finally {
                // Runs on success and on failure, so other renderers get back their texture,
                // buffer and unpack settings.
                previous.restore();
            }
            // Cleared only after a successful upload; a failed upload stays dirty and is retried
            // on the next read.
            surface.dirty = false;
            uploads++;
            if (normalized) normalizedUploads++;
            if (report) {
                LOG.info("[storm-texture] upload_complete texture={} size={} uploads={} normalizedUnpack={} stateRestored=true",
                        texture, size, uploads, normalizedUploads);
            }
        }
        return texture;
    }

    private record UnpackState(int texture, int buffer, int rowLength, int skipRows,
            int skipPixels, int alignment, int swapBytes) {
        static UnpackState capture() {
            return new UnpackState(
                    glGetInteger(GL_TEXTURE_BINDING_2D),
                    glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING),
                    glGetInteger(GL_UNPACK_ROW_LENGTH),
                    glGetInteger(GL_UNPACK_SKIP_ROWS),
                    glGetInteger(GL_UNPACK_SKIP_PIXELS),
                    glGetInteger(GL_UNPACK_ALIGNMENT),
                    glGetInteger(GL_UNPACK_SWAP_BYTES));
        }

        /**
         * True when the captured state already equals what preparePackedFloats sets; the texture
         * binding is ignored.
         */
        boolean packedFloats() {
            return buffer == 0 && rowLength == 0 && skipRows == 0 && skipPixels == 0
                    && alignment == Float.BYTES && swapBytes == GL_FALSE;
        }

        void preparePackedFloats() {
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
            glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
            glPixelStorei(GL_UNPACK_SKIP_ROWS, 0);
            glPixelStorei(GL_UNPACK_SKIP_PIXELS, 0);
            glPixelStorei(GL_UNPACK_ALIGNMENT, Float.BYTES);
            glPixelStorei(GL_UNPACK_SWAP_BYTES, GL_FALSE);
        }

        void restore() {
            glPixelStorei(GL_UNPACK_ROW_LENGTH, rowLength);
            glPixelStorei(GL_UNPACK_SKIP_ROWS, skipRows);
            glPixelStorei(GL_UNPACK_SKIP_PIXELS, skipPixels);
            glPixelStorei(GL_UNPACK_ALIGNMENT, alignment);
            glPixelStorei(GL_UNPACK_SWAP_BYTES, swapBytes);
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, buffer);
            glBindTexture(GL_TEXTURE_2D, texture);
        }
    }
}
