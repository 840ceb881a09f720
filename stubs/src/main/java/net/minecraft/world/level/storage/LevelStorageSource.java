// Stand-in for Minecraft's LevelStorageSource: the folder of saved worlds and access to one world's folder.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    /** One world's folder. */
    public record LevelDirectory(Path path) {
        public Path resourcePath(LevelResource resource) {
            return path.resolve(resource.getId());
        }
    }

    public static class LevelStorageAccess {
        private final LevelDirectory levelDirectory;

        public LevelStorageAccess(LevelDirectory levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public LevelDirectory getLevelDirectory() {
            return levelDirectory;
        }
    }
}
