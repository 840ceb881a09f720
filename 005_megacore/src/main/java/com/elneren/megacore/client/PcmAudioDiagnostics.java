/*
 * Watches PCM audio on its way into the client sound system and logs measurements through
 * AudioDiagnostics. Each static SoundBuffer is measured once. stream wraps a streaming source in
 * ObservedStream when AudioDiagnostics.allow permits, and that wrapper logs measurements of
 * selected reads and reports the first read failure. measure computes sample count, nonzero count,
 * peak and RMS over up to 262,144 16-bit signed samples without moving the caller's buffer
 * position.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.audio.AudioDiagnostics;
import com.elneren.megacore.mixin.SoundBufferPcmAccessor;
import com.mojang.blaze3d.audio.SoundBuffer;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/**
 * Diagnostic observer for Minecraft's client-side PCM sources. It measures bytes already
 * delivered to Minecraft; it performs no decoding of its own.
 */
public final class PcmAudioDiagnostics {
    /**
     * Each ObservedStream takes the next number, so the log lines of concurrent streams can be
     * told apart.
     */
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * Weak keys let released buffers be collected. WeakHashMap is not thread-safe, so buffer is
     * synchronized.
     */
    private static final Map<SoundBuffer, Boolean> SEEN = new WeakHashMap<>();
    /**
     * This caps a measurement at 524,288 bytes. Longer data is reported as measured-prefix.
     */
    private static final int MAX_SAMPLES = 262_144;

    private PcmAudioDiagnostics() {}

    public static AudioStream stream(String asset, net.minecraft.client.sounds.AudioStream stream) {
        // With an empty correlation, every logged detail starts with a space.
        return stream(asset, stream, "");
    }

    public static AudioStream stream(String asset,
            net.minecraft.client.sounds.AudioStream stream, String correlation) {
        // When allow refuses, the stream is returned unwrapped and nothing is measured.
        if (!AudioDiagnostics.allow("pcm-stream/" + asset, 4)) {
            return stream;
        }
        return new ObservedStream(stream, asset,
                detail -> AudioDiagnostics.log("pcm", correlation + " " + detail));
    }

    public static synchronized void buffer(String asset, SoundBuffer buffer) {
        // put returns the previous value, so a non-null result means this buffer was already
        // logged.
        if (SEEN.put(buffer, Boolean.TRUE) != null) {
            return;
        }
        // The cast relies on SoundBuffer implementing SoundBufferPcmAccessor at runtime.
        SoundBufferPcmAccessor access = (SoundBufferPcmAccessor) buffer;
        ByteBuffer pcm = access.megacore$pcmData();
        if (pcm == null) {
            // Vanilla may release the CPU copy after uploading a static OpenAL buffer.
            AudioDiagnostics.log("pcm", "asset=" + asset + " status=already-uploaded-no-pcm-measurement");
            return;
        }
        AudioDiagnostics.log("pcm", "asset=" + asset + " mode=static "
                + measure(pcm, access.megacore$pcmFormat()).describe());
    }

    public static void failure(String asset, Throwable error) {
        if (AudioDiagnostics.allow("decode-failure/" + asset, 2)) {
            LogUtils.getLogger().warn("[AudioProbe] decode-failure asset={}", asset, error);
        }
    }

    public record Measurement(int bytes, int samples, int nonzero,
            double peak, double rms, String format, String status) {
        public String describe() {
            return String.format(Locale.ROOT,
                    "status=%s bytes=%d measuredSamples=%d nonzeroSamples=%d " +
                            "nonzeroFraction=%.6f peak=%.6f rms=%.6f format=%s",
                    status, bytes, samples, nonzero,
                    samples == 0 ? 0D : (double) nonzero / samples,
                    peak, rms, format);
        }
    }

    public static Measurement measure(ByteBuffer data, AudioFormat format) {
        // bytes is taken before any reading. The view below has its own position, so data is left
        // untouched for the caller.
        int bytes = data.remaining();
        if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED ||
                format.getSampleSizeInBits() != 16) {
            // Formats other than signed 16-bit are reported with zero samples instead of being
            // read.
            return new Measurement(bytes, 0, 0, 0, 0, format.toString(), "unsupported-format");
        }
        // The view starts at data's current position and takes its byte order from the format.
        ByteBuffer view = data.asReadOnlyBuffer().order(format.isBigEndian()
                ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // A trailing odd byte is ignored. For example, 5 bytes yield 2 samples.
        int samples = Math.min(view.remaining() / 2, MAX_SAMPLES);
        int nonzero = 0;
        double peak = 0;
        double squares = 0;
        for (int sample = 0; sample < samples; sample++) {
            int value = view.getShort();
            if (value != 0) {
                nonzero++;
            }
            // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997.
            double normalized = value / 32768D;
            peak = Math.max(peak, Math.abs(normalized));
            squares += normalized * normalized;
        }
        // Anything not fully read counts as a prefix. For example, 1,000,000 bytes measure 262,144
        // samples, and 524,288 is less than 1,000,000. So does 3 bytes: 1 sample covers only 2
        // bytes.
        String status = bytes == 0 ? "empty" : samples * 2 < bytes
                ? "measured-prefix" : "measured";
        return new Measurement(bytes, samples, nonzero, peak,
                samples == 0 ? 0 : Math.sqrt(squares / samples),
                format.toString(), status);
    }

    static final class ObservedStream implements AudioStream {
        private final AudioStream delegate;
        private final String asset;
        private final Consumer<String> logger;
        private final long id = IDS.incrementAndGet();
        private long reads;
        private long bytes;
        /**
         * Only this stream's first failure is reported. Every exception is still rethrown
         * unchanged.
         */
        private boolean failed;

        ObservedStream(AudioStream delegate, String asset, Consumer<String> logger) {
            this.delegate = delegate;
            this.asset = asset;
            this.logger = logger;
        }

        @Override
        public AudioFormat getFormat() {
            return delegate.getFormat();
        }

        @Override
        public ByteBuffer read(int byteCount) throws IOException {
            ByteBuffer data;
            try {
                data = delegate.read(byteCount);
            } catch (IOException | RuntimeException error) {
                if (!failed) {
                    failed = true;
                    failure(asset, error);
                }
                throw error;
            }
            reads++;
            // Logs only reads 1, 2, 4, 8 and 16, so a stream writes at most five measurement
            // lines.
            if (reads == 1 || reads == 2 || reads == 4 || reads == 8 || reads == 16) {
                logger.accept("asset=" + asset + " mode=stream stream=" + id + " read=" + reads
                        + " byteOffset=" + bytes + " " + measure(data, getFormat()).describe());
            }
            // The counter is advanced after logging, so byteOffset is the total delivered before
            // this read. measure leaves data's position alone, so the caller gets the whole
            // buffer.
            bytes += data.remaining();
            return data;
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }
}
