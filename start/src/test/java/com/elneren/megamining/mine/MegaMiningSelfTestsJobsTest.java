package com.elneren.megamining.mine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * megamining's mine worldgen self-test and megadragons' lair self-test, switched on as `./mega server -D…=true` does;
 * they share one start (the mine test leaves the halt to the lair test), run to its end.
 */
class MegaMiningSelfTestsJobsTest {
    private static final List<String> SWITCHES = List.of("megamining.chunkWorldgenSmoke", "megadragons.lairWorldgenSmoke");
    /** Their records in the working directory; a record left by an earlier start would make this one a reload. */
    private static final List<Path> RECORDS = List.of(Path.of("mine-chunk-worldgen.nbt"), Path.of("dragon-lair-worldgen.properties"));
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Launcher launcher;

    @BeforeAll
    static void start() throws IOException {
        for (Path record : RECORDS) Files.deleteIfExists(record);
        System.setProperty("fml.gameDir", Files.createTempDirectory("megamining-selftests").toString());
        SWITCHES.forEach(property -> System.setProperty(property, "true"));
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                log.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        launcher.tick(6000);
    }

    @AfterAll
    static void stop() throws IOException {
        launcher.stop();
        for (Path record : RECORDS) Files.deleteIfExists(record);
    }

    @Test
    void fourMinesAreReadyBeforeTheFirstTickAndSixLairsAreSealedAndTheServerHalts() {
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("MINE_CHUNK_WORLDGEN_SMOKE PASS phase=fresh"));
        assertTrue(text.contains("DRAGON_LAIR_WORLDGEN_SMOKE PASS phase=fresh"));
        assertFalse(launcher.server().isRunning());
    }
}
