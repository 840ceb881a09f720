// Stand-in for NeoForge's IModFile: a mod's jar or folder, whose files can be found by path.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a file or folder inside the mod file ("" for its root). */
    Path findResource(String... pathName);
}
