// Stand-in for Minecraft's LevelLoadingScreen: shown while a local world's spawn area is prepared.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.progress.StoringChunkProgressListener;

public class LevelLoadingScreen extends Screen {
    private final StoringChunkProgressListener progressListener;

    public LevelLoadingScreen(StoringChunkProgressListener progressListener) {
        super(Component.empty());
        this.progressListener = progressListener;
    }

    public StoringChunkProgressListener progressListener() {
        return progressListener;
    }
}
