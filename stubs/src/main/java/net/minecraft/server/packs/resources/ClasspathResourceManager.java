// Stand-in for the game's resource manager over the mods' packs: reads <root>/<namespace>/<path> from the class path.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class ClasspathResourceManager implements ResourceManager {
    private final PackType type;
    private final String root;
    private final ClassLoader loader;
    private final List<PackResources> packs;

    /** The class path's files of this pack type, under the given packs (which win, first one first). */
    public ClasspathResourceManager(PackType type, ClassLoader loader, List<PackResources> packs) {
        this.type = type;
        this.root = type.getDirectory();
        this.loader = loader;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        for (PackResources pack : packs) {
            IoSupplier<java.io.InputStream> file = pack.getResource(type, id);
            if (file != null) return Optional.of(new Resource(pack.packId(), file::get));
        }
        // Files in no pack fall back to the class path here; the game's resource manager has no
        // such fallback.
        String path = root + "/" + id.getNamespace() + "/" + id.getPath();
        URL url = loader.getResource(path);
        // Class-path files report their namespace as the source pack id.
        return url == null ? Optional.empty() : Optional.of(new Resource(id.getNamespace(), url::openStream));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(type)) {
                pack.listResources(type, namespace, folder, (id, file) -> {
                    if (filter.test(id)) found.putIfAbsent(id, new Resource(pack.packId(), file::get));
                });
            }
        }
        try {
            Enumeration<URL> roots = loader.getResources(root);
            for (URL url : Collections.list(roots)) collect(url.toURI(), folder, filter, found);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static void collect(URI uri, String folder, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> found)
            throws IOException {
        FileSystem jar = null;
        if (uri.getScheme().equals("jar")) {
            try {
                jar = FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                jar = FileSystems.getFileSystem(uri);
            }
        }
        Path base = Path.of(uri);
        try (Stream<Path> namespaces = Files.list(base)) {
            for (Path namespace : namespaces.toList()) {
                Path dir = namespace.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        String path = namespace.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.tryParse(namespace.getFileName().toString().replace("/", "") + ":" + path);
                        if (id != null && filter.test(id)) {
                            found.putIfAbsent(id, new Resource(id.getNamespace(), () -> Files.newInputStream(file)));
                        }
                    }
                }
            }
        }
    }
}
