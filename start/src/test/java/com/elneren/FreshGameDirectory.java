package com.elneren;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Each test class runs in its own JVM and starts the server on a game directory of its own, made fresh here
 * unless the class set one: the server reads back the world a run before it saved there.
 */
public class FreshGameDirectory implements BeforeAllCallback {
    @Override
    public void beforeAll(ExtensionContext context) throws IOException {
        if (System.getProperty("fml.gameDir") == null) {
            System.setProperty("fml.gameDir", Files.createTempDirectory("game").toString());
        }
    }
}
