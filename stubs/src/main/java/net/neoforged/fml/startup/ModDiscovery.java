// The launcher's mod discovery: the @Mod and @EventBusSubscriber classes on the class path (read with ASM) and each
// mod's neoforge.mods.toml ([[mods]] entry and required [[dependencies.<modid>]]), mods ordered after their dependencies.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

record ModDiscovery(List<Candidate> mods, Set<Class<?>> subscribers, List<String> jeiPlugins) {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    /** JEI finds its plugins by this annotation; they are loaded only where JEI starts (the client). */
    private static final String JEI_PLUGIN = "Lmezz/jei/api/JeiPlugin;";
    /** The host mods present in the stand-in world ([[mods]] entries as in neoforge.mods.toml); their data sits beside it. */
    private static final String HOST_MODS = "META-INF/stand-in-mods.toml";

    record Candidate(Class<?> modClass, ModInfo info) {
    }

    /** The mods for this dist, each after the mods it requires, and every subscriber class found. */
    static ModDiscovery discover(Dist dist) {
        Map<String, Class<?>> modClasses = new LinkedHashMap<>();
        Set<Class<?>> subscribers = new LinkedHashSet<>();
        List<String> jeiPlugins = new ArrayList<>();
        Map<Path, String> tomls = readTomls();
        Map<String, ModInfo> hosts = new LinkedHashMap<>();
        Map<Path, String> hostTomls = readTomls(HOST_MODS);
        hostTomls.forEach((root, text) -> readToml(root, text, hosts, new LinkedHashMap<>()));
        Set<Path> roots = new LinkedHashSet<>(hostTomls.keySet()); // host stand-ins with a @Mod class are constructed
        roots.addAll(tomls.keySet());
        for (Path root : modRoots(roots)) {
            scan(root, (name, annotation) -> {
                if (annotation.equals(JEI_PLUGIN)) {
                    jeiPlugins.add(name);
                    return;
                }
                Class<?> type = load(name);
                if (annotation.equals(SUBSCRIBER)) {
                    subscribers.add(type);
                } else if (Arrays.asList(type.getAnnotation(Mod.class).dist()).contains(dist)) {
                    modClasses.put(type.getAnnotation(Mod.class).value(), type);
                }
            });
        }
        Map<String, ModInfo> infos = new LinkedHashMap<>();
        Map<String, Set<String>> deps = new LinkedHashMap<>();
        modClasses.keySet().stream().sorted().forEach(id -> deps.put(id, new LinkedHashSet<>()));
        tomls.forEach((root, text) -> readToml(root, text, infos, deps));
        List<String> order = new ArrayList<>();
        for (String id : deps.keySet()) visit(id, deps, order, new LinkedHashSet<>());
        List<Candidate> mods = new ArrayList<>();
        hosts.forEach((id, info) -> {
            if (!modClasses.containsKey(id)) mods.add(new Candidate(null, info)); // a host: listed, nothing constructed
        });
        for (String id : order) {
            mods.add(new Candidate(modClasses.get(id), infos.getOrDefault(id, new ModInfo(id, id, "0.0.0", Path.of("")))));
        }
        return new ModDiscovery(mods, subscribers, jeiPlugins);
    }

    Class<?> modClass(String modId) {
        return mods.stream().filter(mod -> mod.info().getModId().equals(modId)).findFirst().orElseThrow().modClass();
    }

    /** Each META-INF/neoforge.mods.toml on the class path, by the root (folder, or opened jar) it sits in. */
    private static Map<Path, String> readTomls() {
        return readTomls("META-INF/neoforge.mods.toml");
    }

    /** Each resource of that name on the class path, by the root it sits in. */
    private static Map<Path, String> readTomls(String name) {
        Map<Path, String> tomls = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(ModDiscovery.class.getClassLoader().getResources(name))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        // already open
                    }
                }
                tomls.put(Path.of(uri).getParent().getParent(), Files.readString(Path.of(uri)));
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return tomls;
    }

    /** Where to look for mod classes: the mod files, plus every class-path folder. */
    private static Set<Path> modRoots(Set<Path> tomlRoots) {
        Set<Path> roots = new LinkedHashSet<>(tomlRoots);
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            if (!entry.isEmpty() && Files.isDirectory(Path.of(entry))) roots.add(Path.of(entry).toAbsolutePath());
        }
        return roots;
    }

    private interface Found {
        void accept(String className, String annotation);
    }

    /** Reads the class files under a directory or in a jar with ASM, reporting @Mod, @EventBusSubscriber and @JeiPlugin classes. */
    private static void scan(Path root, Found found) {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                byte[] bytes = Files.readAllBytes(file);
                if (bytes.length < 8 || bytes[7] > Opcodes.V23) continue; // newer than ASM reads: not built for this game
                ClassReader reader = new ClassReader(bytes);
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (descriptor.equals(MOD) || descriptor.equals(SUBSCRIBER) || descriptor.equals(JEI_PLUGIN)) {
                            found.accept(reader.getClassName().replace('/', '.'), descriptor);
                        }
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot scan " + root, e);
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, ModDiscovery.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads [[mods]] (id, name, version) and the required [[dependencies.<modid>]] of one neoforge.mods.toml. */
    private static void readToml(Path root, String toml, Map<String, ModInfo> infos, Map<String, Set<String>> deps) {
        String section = "";
        Map<String, String> values = new LinkedHashMap<>();
        for (String raw : (toml + "\n[end]").lines().toList()) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                String id = values.get("modId");
                if (section.equals("[[mods]]") && id != null) {
                    infos.put(id, new ModInfo(id, values.getOrDefault("displayName", id), values.getOrDefault("version", "0.0.0"), root));
                } else if (section.startsWith("[[dependencies.") && id != null
                        && ("required".equals(values.get("type")) || "true".equals(values.get("mandatory")))) {
                    String owner = section.substring(15, section.indexOf(']'));
                    if (deps.containsKey(owner) && deps.containsKey(id)) deps.get(owner).add(id);
                }
                section = line;
                values.clear();
            } else if (line.contains("=")) {
                values.put(line.substring(0, line.indexOf('=')).strip(), line.substring(line.indexOf('=') + 1).strip().replace("\"", ""));
            }
        }
    }

    private static void visit(String id, Map<String, Set<String>> deps, List<String> order, Set<String> path) {
        if (order.contains(id) || !path.add(id)) return;
        for (String dep : deps.get(id)) visit(dep, deps, order, path);
        order.add(id);
    }
}
