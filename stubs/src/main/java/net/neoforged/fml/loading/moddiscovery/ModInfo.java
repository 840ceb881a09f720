// Stand-in for FML's ModInfo: a mod's id, name and version from its neoforge.mods.toml, and the file it lives in.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModInfo implements IModInfo, IModFileInfo, IModFile {
    private final String modId;
    private final String displayName;
    private final ArtifactVersion version;
    private final Path root;

    /** root: the mod's folder, or the root of its opened jar. */
    public ModInfo(String modId, String displayName, String version, Path root) {
        this.modId = modId;
        this.displayName = displayName;
        this.version = new DefaultArtifactVersion(version);
        this.root = root;
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArtifactVersion getVersion() {
        return version;
    }

    @Override
    public IModFileInfo getOwningFile() {
        return this;
    }

    @Override
    public IModFile getFile() {
        return this;
    }

    @Override
    public Path findResource(String... pathName) {
        return root.resolve(String.join("/", pathName));
    }
}
