// Stand-in for the part of NeoForge's mixin loading that the stand-in launcher needs: accessor mixins and the interfaces mixin classes add.
package net.neoforged.fml.startup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * A java agent (-javaagent:the stubs jar) that, as classes load from the class path, applies each mixin
 * interface of the mods' mixin configs ([[mixins]] in neoforge.mods.toml) whose methods are all @Accessor
 * or @Invoker: an instance method is added to the target class (which then implements the interface), and
 * a static method of the interface is made to reach the target's static field or method. A mixin class
 * that implements interfaces gives the target those interfaces, its own fields (initialized as its
 * constructor does) and its methods other than shadows and injectors; a field it shadows as @Mutable loses final. An @Inject at HEAD, RETURN or TAIL whose
 * handler takes the target's arguments (or none) and the callback info is applied: the mixin's fields and own
 * methods join the target with the handler, which the target calls there (a cancelled HEAD callback returns
 * at once, with the callback's return value); so is one at INVOKE of a named call, whose handler runs just before each such call
 * (a cancelled callback returns there). A @WrapMethod whose handler takes the target's arguments and an
 * Operation is applied too: the target's body moves to a private method that the Operation runs. A @Redirect of a
 * call the named methods make to a method without arguments or with one (not long or double) is applied likewise:
 * the handler, given the call's receiver (and argument), or a static call's argument, is called instead; a static handler of a
 * static method may take the call's receiver (none for a static call) and arguments and then the method's leading arguments. A MixinExtras @ModifyReturnValue at
 * RETURN whose handler takes the returned value and then the method's leading arguments is called at each return
 * (copied in as an @Inject handler is), and its result is returned. A @ModifyArg of a call's last argument (of one slot) whose
 * handler takes that argument alone and returns it is applied: the call gets the handler's result. A MixinExtras @WrapOperation of an INVOKE
 * is applied too: the handler, given the call's receiver (if any) and arguments, an Operation making the original call, and the
 * method's arguments it takes after that (in order, or by type with @Local(argsOnly = true)), is called in place of each such
 * call; a method named lambda$m$N stands for each lambda of m. Other injections are not applied.
 */
public final class AccessorMixinAgent implements ClassFileTransformer {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String MUTABLE = "Lorg/spongepowered/asm/mixin/Mutable;";
    private static final String OVERWRITE = "Lorg/spongepowered/asm/mixin/Overwrite;";
    private static final String INJECTORS = "Lorg/spongepowered/asm/mixin/injection/";
    private static final String INJECT = INJECTORS + "Inject;";
    private static final String REDIRECT = INJECTORS + "Redirect;";
    private static final String MODIFY_ARG = INJECTORS + "ModifyArg;";
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CIR = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";
    private static final String MORE_INJECTORS = "Lcom/llamalad7/mixinextras/injector/";
    private static final String WRAP_METHOD = MORE_INJECTORS + "wrapmethod/WrapMethod;";
    private static final String MODIFY_RETURN = MORE_INJECTORS + "ModifyReturnValue;";
    private static final String WRAP_OPERATION = MORE_INJECTORS + "wrapoperation/WrapOperation;";
    private static final String OPERATION = "com/llamalad7/mixinextras/injector/wrapoperation/Operation";
    private static final String LOCAL = "Lcom/llamalad7/mixinextras/sugar/Local;";
    private static final Pattern CONFIG = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");

    /** One accessor or invoker method of a mixin interface. */
    private record Member(String owner, String name, String desc, boolean isStatic, boolean invoker, String target) {
    }

    /** A mixin class that adds interfaces (or, with no injectors, own methods): its own fields and non-injector methods (name + descriptor) join the target; its @Mutable shadowed fields lose final there. */
    private record Duck(String mixin, List<String> interfaces, List<String> fields, List<String> methods, String superName, String init,
            List<String> mutable) {
        /** The private method the target gets for the mixin's field initializers (its constructor after the super call). */
        String initName() {
            return mixin.substring(mixin.lastIndexOf('/') + 1) + "$init";
        }
    }

    /** An @Inject handler (copied into the target) and where it goes: HEAD, RETURN, TAIL or INVOKE of the call (owner;name descriptor) in the named methods (MODIFY: a @ModifyReturnValue). */
    private record Injection(String handler, String desc, boolean isStatic, List<String> methods, String at, boolean cancellable,
            java.util.Set<String> shadows, String call) {
    }

    /** A @WrapMethod handler (copied into the target) and the methods whose whole body it wraps. */
    private record Wrap(String handler, String desc, boolean isStatic, List<String> methods, java.util.Set<String> shadows) {
    }

    /**
     * A @WrapOperation handler (copied into the target), the call (owner;name descriptor) it wraps in the named methods, and
     * what each handler parameter after the Operation takes: "ARG" the method's argument at that place, "LOCAL" the method's
     * one argument of that type (@Local(argsOnly = true)).
     */
    private record WrappedCall(String handler, String desc, boolean isStatic, List<String> methods, String call, List<String> extras,
            java.util.Set<String> shadows) {
    }

    /** By internal name of the target class: the wrapped calls it gets. */
    private final Map<String, List<WrappedCall>> wrappedCallsByTarget = new HashMap<>();
    private final ClassLoader loader;
    /** By internal name of the target class: the method wrappers it gets. */
    private final Map<String, List<Wrap>> wrapsByTarget = new HashMap<>();
    /** A @Redirect handler (copied into the target) and the call (owner, name, descriptor) it replaces in the named methods. */
    private record Redirection(String handler, String desc, boolean isStatic, List<String> methods, String call, java.util.Set<String> shadows) {
    }

    /** By internal name of the target class: the redirects it gets. */
    private final Map<String, List<Redirection>> redirectsByTarget = new HashMap<>();
    /** A @ModifyArg handler (copied into the target), the call (owner;name descriptor) in the named methods and the argument's index. */
    private record ArgModification(String handler, String desc, boolean isStatic, List<String> methods, String call, int index,
            java.util.Set<String> shadows) {
    }

    /** By internal name of the target class: the argument modifications it gets. */
    private final Map<String, List<ArgModification>> argsByTarget = new HashMap<>();
    /** By internal name of the target class: the injections it gets. */
    private final Map<String, List<Injection>> injectionsByTarget = new HashMap<>();
    /** By internal name of the target class: the accessor interfaces it gets and their instance members. */
    private final Map<String, List<String>> interfacesByTarget = new HashMap<>();
    private final Map<String, List<Member>> membersByTarget = new HashMap<>();
    /** By internal name of an accessor interface: its static members. */
    private final Map<String, List<Member>> staticMembersByOwner = new HashMap<>();
    /** By internal name of the target class: the static fields and methods its accessor interfaces reach, made public. */
    private final Map<String, java.util.Set<String>> openedByTarget = new HashMap<>();
    /** By internal name of the target class: the mixin classes that add interfaces to it. */
    private final Map<String, List<Duck>> ducksByTarget = new HashMap<>();

    private AccessorMixinAgent(ClassLoader loader) {
        this.loader = loader;
        try {
            TreeSet<String> configs = new TreeSet<>();
            for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                Matcher matcher = CONFIG.matcher(read(toml));
                while (matcher.find()) configs.add(matcher.group(1));
            }
            for (String config : configs) readConfig(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new AccessorMixinAgent(ClassLoader.getSystemClassLoader()));
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void readConfig(String name) throws IOException {
        URL url = loader.getResource(name);
        if (url == null) return;
        JsonObject config = JsonParser.parseString(read(url)).getAsJsonObject();
        String pkg = config.get("package").getAsString();
        for (String side : List.of("mixins", "server", "client")) {
            if (!config.has(side)) continue;
            for (JsonElement mixin : config.getAsJsonArray(side)) readMixin((pkg + "." + mixin.getAsString()).replace('.', '/'));
        }
    }

    /** Records the mixin when it is an interface made only of accessors and invokers, or a class adding interfaces. */
    private void readMixin(String internalName) throws IOException {
        URL url = loader.getResource(internalName + ".class");
        if (url == null) return;
        List<String> targets = new ArrayList<>();
        List<Member> members = new ArrayList<>();
        boolean[] onlyAccessors = {true};
        boolean[] isInterface = {false};
        List<String> added = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        List<String> mutable = new ArrayList<>();
        List<String> methods = new ArrayList<>();
        String[] superAndInit = {null, null};
        List<Injection> injections = new ArrayList<>();
        List<Wrap> wraps = new ArrayList<>();
        List<Redirection> redirections = new ArrayList<>();
        boolean[] injector = {false}; // any injector, applied or not
        List<ArgModification> argModifications = new ArrayList<>();
        boolean[] merged = {false}; // a @WrapOperation handler: merged into the target
        List<WrappedCall> wrappedCalls = new ArrayList<>();
        java.util.Set<String> shadows = new java.util.HashSet<>(); // fields as name:desc, methods as name(desc)
        try (InputStream in = url.openStream()) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                    isInterface[0] = (access & Opcodes.ACC_INTERFACE) != 0;
                    if (interfaces != null) added.addAll(List.of(interfaces));
                    superAndInit[0] = superName;
                }

                @Override
                public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                    fields.add(name);
                    return new FieldVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                            if (SHADOW.equals(annotation)) {
                                fields.remove(name);
                                shadows.add(name + ":" + descriptor);
                            }
                            if (MUTABLE.equals(annotation)) mutable.add(name);
                            return null;
                        }
                    };
                }

                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!MIXIN.equals(descriptor)) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String ignored, Object value) {
                                    if (value instanceof Type type) targets.add(type.getInternalName());
                                    else if (value instanceof String text) targets.add(text.replace('.', '/'));
                                }
                            };
                        }
                    };
                }

                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    if (name.equals("<clinit>")) return null;
                    if (name.equals("<init>")) superAndInit[1] = descriptor;
                    boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
                    boolean[] found = {false};
                    boolean[] own = {(access & Opcodes.ACC_ABSTRACT) == 0 && !name.equals("<init>")};
                    List<String> injected = new ArrayList<>();
                    List<String> wrapped = new ArrayList<>();
                    List<String> at = new ArrayList<>();
                    boolean[] cancellable = {false};
                    boolean[] redirect = {false};
                    boolean[] modify = {false};
                    boolean[] inject = {false};
                    int[] argIndex = {-1};
                    List<String> operated = new ArrayList<>(); // a @WrapOperation's methods
                    Map<Integer, String> sugar = new HashMap<>(); // by parameter: LOCAL for @Local(argsOnly = true), else OTHER
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitParameterAnnotation(int parameter, String annotation, boolean visible) {
                            if (!annotation.startsWith("Lcom/llamalad7/mixinextras/sugar/")) return null;
                            sugar.put(parameter, "OTHER");
                            if (!LOCAL.equals(annotation)) return null;
                            boolean[] other = {false};
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String key, Object value) {
                                    if (key.equals("argsOnly") && Boolean.TRUE.equals(value)) sugar.put(parameter, other[0] ? "OTHER" : "LOCAL");
                                    else other[0] = true;
                                }

                                @Override
                                public void visitEnd() {
                                    if (other[0]) sugar.put(parameter, "OTHER");
                                }
                            };
                        }

                        @Override
                        public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                            modify[0] |= MODIFY_RETURN.equals(annotation);
                            inject[0] |= INJECT.equals(annotation);
                            if (WRAP_OPERATION.equals(annotation)) {
                                merged[0] = true;
                                methods.add(name + descriptor);
                                injector[0] = true;
                                own[0] = false;
                                return injectReader(operated, at, cancellable);
                            }
                            if (INJECT.equals(annotation) || MODIFY_RETURN.equals(annotation)) return injectReader(injected, at, cancellable);
                            if (WRAP_METHOD.equals(annotation)) return injectReader(wrapped, new ArrayList<>(), cancellable);
                            if (MODIFY_ARG.equals(annotation)) {
                                return new AnnotationVisitor(Opcodes.ASM9, injectReader(injected, at, cancellable)) {
                                    @Override
                                    public void visit(String key, Object value) {
                                        if (key.equals("index")) argIndex[0] = (Integer) value;
                                        else super.visit(key, value);
                                    }
                                };
                            }
                            if (REDIRECT.equals(annotation)) {
                                own[0] = false;
                                redirect[0] = true;
                                return injectReader(injected, at, cancellable);
                            }
                            if (annotation.equals(SHADOW)) shadows.add(name + descriptor);
                            if (annotation.equals(SHADOW) || annotation.equals(OVERWRITE) || annotation.startsWith(INJECTORS)
                                    || annotation.startsWith(MORE_INJECTORS)) own[0] = false;
                            injector[0] |= annotation.startsWith(INJECTORS) || annotation.startsWith(MORE_INJECTORS);
                            boolean invoker = INVOKER.equals(annotation);
                            if (!invoker && !ACCESSOR.equals(annotation)) return null;
                            found[0] = true;
                            String[] value = {null};
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String key, Object v) {
                                    if (key.equals("value")) value[0] = (String) v;
                                }

                                @Override
                                public void visitEnd() {
                                    String target = value[0] != null && !value[0].isEmpty() ? value[0] : derivedName(name, invoker);
                                    members.add(new Member(internalName, name, descriptor, isStatic, invoker, target));
                                }
                            };
                        }

                        @Override
                        public void visitEnd() {
                            if (!found[0]) onlyAccessors[0] = false;
                            if (own[0]) methods.add(name + descriptor);
                            if (argIndex[0] >= 0 && !injected.isEmpty() && at.size() == 2 && at.get(0).equals("INVOKE")
                                    && at.get(1).startsWith("L") && at.get(1).contains("(")
                                    && modifiable(at.get(1), argIndex[0], descriptor)) {
                                argModifications.add(new ArgModification(name, descriptor, isStatic, injected, at.get(1).substring(1),
                                        argIndex[0], shadows));
                                methods.add(name + descriptor);
                            }
                            if (redirect[0] && !injected.isEmpty() && at.size() == 2 && at.get(0).equals("INVOKE")
                                    && at.get(1).startsWith("L") && at.get(1).contains("(")
                                    && (isStatic ? Type.getArgumentTypes(descriptor).length >= Type.getArgumentTypes(at.get(1).substring(at.get(1).indexOf('('))).length
                                    : redirectable(at.get(1), descriptor))) {
                                redirections.add(new Redirection(name, descriptor, isStatic, injected, at.get(1).substring(1), shadows));
                                methods.add(name + descriptor);
                            } else if (!redirect[0] && !injected.isEmpty() && at.size() == 1 && List.of("HEAD", "RETURN", "TAIL").contains(at.getFirst())
                                    && (!modify[0] || at.getFirst().equals("RETURN"))) { // a @ModifyReturnValue goes in as at "MODIFY"
                                injections.add(new Injection(name, descriptor, isStatic, injected, modify[0] ? "MODIFY" : at.getFirst(), cancellable[0], shadows, null));
                                methods.add(name + descriptor);
                            } else if (inject[0] && !injected.isEmpty() && at.size() == 2 && at.get(0).equals("INVOKE")
                                    && at.get(1).startsWith("L") && at.get(1).contains("(")) { // before each matching call
                                injections.add(new Injection(name, descriptor, isStatic, injected, "INVOKE", cancellable[0], shadows, at.get(1).substring(1)));
                                methods.add(name + descriptor);
                            }
                            if (!wrapped.isEmpty()) {
                                wraps.add(new Wrap(name, descriptor, isStatic, wrapped, shadows));
                                methods.add(name + descriptor);
                            }
                            if (!operated.isEmpty() && at.size() == 2 && at.get(0).equals("INVOKE") && at.get(1).startsWith("L")
                                    && at.get(1).contains("(")) { // the handler's parameters after the Operation: plain or @Local(argsOnly = true)
                                Type[] takes = Type.getArgumentTypes(descriptor);
                                int operation = 0;
                                while (operation < takes.length && !takes[operation].getDescriptor().equals("L" + OPERATION + ";")) operation++;
                                List<String> extras = new ArrayList<>();
                                for (int i = operation + 1; i < takes.length; i++) extras.add(sugar.getOrDefault(i, "ARG"));
                                if (operation < takes.length && !extras.contains("OTHER")) {
                                    wrappedCalls.add(new WrappedCall(name, descriptor, isStatic, operated, at.get(1).substring(1), extras, shadows));
                                }
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        // An interface mixin takes part only through its injections (into an interface's default methods).
        if (!isInterface[0] && (!added.isEmpty() || !wraps.isEmpty() || !redirections.isEmpty() || !argModifications.isEmpty()
                || merged[0] || !methods.isEmpty() && !injector[0])
                || !injections.isEmpty()) {
            for (String target : targets) {
                injectionsByTarget.computeIfAbsent(target, k -> new ArrayList<>()).addAll(injections);
                wrapsByTarget.computeIfAbsent(target, k -> new ArrayList<>()).addAll(wraps);
                if (!redirections.isEmpty()) redirectsByTarget.computeIfAbsent(target, k -> new ArrayList<>()).addAll(redirections);
                if (!argModifications.isEmpty()) argsByTarget.computeIfAbsent(target, k -> new ArrayList<>()).addAll(argModifications);
                if (!wrappedCalls.isEmpty()) wrappedCallsByTarget.computeIfAbsent(target, k -> new ArrayList<>()).addAll(wrappedCalls);
                ducksByTarget.computeIfAbsent(target, k -> new ArrayList<>()).add(new Duck(internalName, added, fields, methods,
                        superAndInit[0], fields.isEmpty() ? null : superAndInit[1], mutable));
            }
        }
        if (!isInterface[0] || !onlyAccessors[0] || targets.size() != 1) return;
        String target = targets.getFirst();
        for (Member member : members) {
            if (member.isStatic()) {
                staticMembersByOwner.computeIfAbsent(internalName, k -> new ArrayList<>()).add(
                        new Member(target, member.name(), member.desc(), true, member.invoker(), member.target()));
                openedByTarget.computeIfAbsent(target, k -> new java.util.HashSet<>()).add(member.target());
            } else {
                membersByTarget.computeIfAbsent(target, k -> new ArrayList<>()).add(member);
            }
        }
        interfacesByTarget.computeIfAbsent(target, k -> new ArrayList<>()).add(internalName);
    }

    /** Reads an @Inject's method names, its @At values (an @At with an ordinal, shift, target … counts as another point) and cancellable. */
    private static AnnotationVisitor injectReader(List<String> methods, List<String> at, boolean[] cancellable) {
        AnnotationVisitor atReader = new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String key, Object value) {
                if (key.equals("target") && !at.isEmpty() && at.getFirst().equals("INVOKE")) at.add((String) value);
                else if (!key.equals("remap")) at.add(key.equals("value") ? (String) value : "OTHER");
            }

            @Override
            public void visitEnum(String key, String descriptor, String value) {
                at.add("OTHER");
            }
        };
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String key, Object value) {
                if (key.equals("cancellable")) cancellable[0] = (Boolean) value;
            }

            @Override
            public AnnotationVisitor visitAnnotation(String key, String descriptor) {
                return key.equals("at") ? atReader : null;
            }

            @Override
            public AnnotationVisitor visitArray(String key) {
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String ignored, Object value) {
                        if (key.equals("method")) methods.add((String) value);
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String ignored, String descriptor) {
                        return key.equals("at") ? atReader : null;
                    }
                };
            }
        };
    }

    /** getFoo / setFoo / isFoo name field foo; callFoo / invokeFoo name method foo. */
    private static String derivedName(String method, boolean invoker) {
        String bare = method.substring(method.indexOf('$') + 1);
        for (String prefix : invoker ? List.of("call", "invoke") : List.of("get", "set", "is")) {
            if (bare.startsWith(prefix) && bare.length() > prefix.length()) {
                String rest = bare.substring(prefix.length());
                return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
            }
        }
        return bare;
    }

    @Override
    public byte[] transform(ClassLoader from, String internalName, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (from != loader || internalName == null) return null;
        try {
            byte[] out = bytes;
            if (interfacesByTarget.containsKey(internalName)) {
                out = applyToTarget(out, interfacesByTarget.get(internalName), membersByTarget.getOrDefault(internalName, List.of()),
                        openedByTarget.getOrDefault(internalName, java.util.Set.of()));
            }
            if (ducksByTarget.containsKey(internalName)) out = applyDucks(out, ducksByTarget.get(internalName));
            if (internalName.contains("$") && ducksByTarget.values().stream().flatMap(List::stream)
                    .anyMatch(d -> internalName.startsWith(d.mixin() + "$"))) out = openNested(out);
            if (injectionsByTarget.containsKey(internalName)) out = applyInjections(out, internalName, injectionsByTarget.get(internalName));
            if (wrappedCallsByTarget.containsKey(internalName)) {
                out = applyWrappedCalls(out, internalName, wrappedCallsByTarget.get(internalName));
            }
            if (wrapsByTarget.containsKey(internalName)) out = applyWraps(out, internalName, wrapsByTarget.get(internalName));
            if (redirectsByTarget.containsKey(internalName)) out = applyRedirects(out, internalName, redirectsByTarget.get(internalName));
            if (argsByTarget.containsKey(internalName)) out = applyArgModifications(out, internalName, argsByTarget.get(internalName));
            if (staticMembersByOwner.containsKey(internalName)) out = applyStatics(out, staticMembersByOwner.get(internalName));
            return out == bytes ? null : out;
        } catch (RuntimeException | Error e) { // the JVM drops a transformer's exception silently
            e.printStackTrace();
            throw e;
        }
    }

    /** Adds the interfaces and, for each instance member, a method reaching the target's own field or method. */
    private static byte[] applyToTarget(byte[] bytes, List<String> interfaces, List<Member> members, java.util.Set<String> opened) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        Map<String, String> fields = new HashMap<>();
        boolean[] targetIsInterface = {false};
        String[] owner = {null};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] existing) {
                owner[0] = name;
                targetIsInterface[0] = (access & Opcodes.ACC_INTERFACE) != 0;
                List<String> all = new ArrayList<>(existing == null ? List.of() : List.of(existing));
                interfaces.forEach(i -> { if (!all.contains(i)) all.add(i); });
                super.visit(version, access, name, signature, superName, all.toArray(String[]::new));
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                fields.put(name, descriptor);
                boolean set = members.stream().anyMatch(m -> !m.invoker() && m.target().equals(name)
                        && Type.getReturnType(m.desc()) == Type.VOID_TYPE);
                return super.visitField(open(set ? access & ~Opcodes.ACC_FINAL : access, name, opened), name, descriptor, signature, value);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return super.visitMethod(open(access, name, opened), name, descriptor, signature, exceptions);
            }

            @Override
            public void visitEnd() {
                for (Member member : members) {
                    MethodVisitor method = super.visitMethod(Opcodes.ACC_PUBLIC, member.name(), member.desc(), null, null);
                    method.visitCode();
                    method.visitVarInsn(Opcodes.ALOAD, 0);
                    emitBody(method, member, owner[0], fields, false, targetIsInterface[0]);
                    method.visitMaxs(0, 0);
                    method.visitEnd();
                }
                super.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }

    /** A static member reached from an accessor interface's static method must be public there, as Mixin makes it reachable. */
    private static int open(int access, String name, java.util.Set<String> opened) {
        return (access & Opcodes.ACC_STATIC) != 0 && opened.contains(name)
                ? (access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC : access;
    }

    /** Makes a mixin's nested class (an enum switch map, an anonymous class) and its members public, so the code copied into the target reaches them. */
    private static byte[] openNested(byte[] bytes) {
        ClassWriter writer = new ClassWriter(0);
        int open = ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                super.visit(version, access & open | Opcodes.ACC_PUBLIC, name, signature, superName, interfaces);
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                return super.visitField(access & open | Opcodes.ACC_PUBLIC, name, descriptor, signature, value);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return super.visitMethod(name.equals("<clinit>") ? access : access & open | Opcodes.ACC_PUBLIC, name, descriptor, signature, exceptions);
            }
        }, 0);
        return writer.toByteArray();
    }

    /** Adds each duck mixin's interfaces, fields and own methods (those the target lacks), its name read as the target's. */
    private byte[] applyDucks(byte[] bytes, List<Duck> ducks) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        java.util.Set<String> present = new java.util.HashSet<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            String owner;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] existing) {
                owner = name;
                List<String> all = new ArrayList<>(existing == null ? List.of() : List.of(existing));
                ducks.forEach(d -> d.interfaces().forEach(i -> { if (!all.contains(i)) all.add(i); }));
                super.visit(version, access, name, signature, superName, all.toArray(String[]::new));
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                present.add(name);
                boolean mutable = ducks.stream().anyMatch(d -> d.mutable().contains(name));
                return super.visitField(mutable ? access & ~Opcodes.ACC_FINAL : access, name, descriptor, signature, value);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                present.add(name + descriptor);
                MethodVisitor method = super.visitMethod(access, name, descriptor, signature, exceptions);
                if (!name.equals("<init>")) return method;
                return new MethodVisitor(Opcodes.ASM9, method) {
                    @Override
                    public void visitInsn(int opcode) {
                        for (Duck duck : ducks) {
                            if (opcode != Opcodes.RETURN || duck.init() == null) continue;
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            for (Type arg : Type.getArgumentTypes(duck.init())) { // constructor arguments are not kept: defaults
                                super.visitInsn(switch (arg.getSort()) {
                                    case Type.OBJECT, Type.ARRAY -> Opcodes.ACONST_NULL;
                                    case Type.LONG -> Opcodes.LCONST_0;
                                    case Type.FLOAT -> Opcodes.FCONST_0;
                                    case Type.DOUBLE -> Opcodes.DCONST_0;
                                    default -> Opcodes.ICONST_0;
                                });
                            }
                            super.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, duck.initName(), duck.init(), false);
                        }
                        super.visitInsn(opcode);
                    }
                };
            }

            @Override
            public void visitEnd() {
                for (Duck duck : ducks) copyInto(cv, duck, owner, present);
                super.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }

    private void copyInto(ClassVisitor out, Duck duck, String target, java.util.Set<String> present) {
        String mixin = duck.mixin();
        java.util.function.UnaryOperator<Object> map = o -> o instanceof String n && n.equals(mixin) ? target
                : o instanceof Type t && t.getSort() == Type.OBJECT && t.getInternalName().equals(mixin) ? Type.getObjectType(target)
                : o instanceof org.objectweb.asm.Handle h && h.getOwner().equals(mixin)
                        ? new org.objectweb.asm.Handle(h.getTag(), target, h.getName(), h.getDesc(), h.isInterface()) : o;
        try (InputStream in = loader.getResource(mixin + ".class").openStream()) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                    if (!duck.fields().contains(name) || !present.add(name)) return null;
                    return out.visitField(access & ~Opcodes.ACC_FINAL, name, descriptor, signature, value);
                }

                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    if (name.equals("<init>") && descriptor.equals(duck.init())) {
                        return afterSuperCall(duck, remap(out.visitMethod(Opcodes.ACC_PRIVATE, duck.initName(), descriptor, null, null)));
                    }
                    if (!duck.methods().contains(name + descriptor) || !present.add(name + descriptor)) return null;
                    return remap(out.visitMethod(access, name, descriptor, signature, exceptions));
                }

                private MethodVisitor remap(MethodVisitor copy) {
                    return new MethodVisitor(Opcodes.ASM9, copy) {
                        @Override
                        public void visitFieldInsn(int opcode, String owner, String field, String desc) {
                            super.visitFieldInsn(opcode, (String) map.apply(owner), field, desc);
                        }

                        @Override
                        public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean itf) {
                            super.visitMethodInsn(opcode, (String) map.apply(owner), method, desc, itf);
                        }

                        @Override
                        public void visitTypeInsn(int opcode, String type) {
                            super.visitTypeInsn(opcode, (String) map.apply(type));
                        }

                        @Override
                        public void visitLdcInsn(Object value) {
                            super.visitLdcInsn(map.apply(value));
                        }

                        @Override
                        public void visitInvokeDynamicInsn(String method, String desc, org.objectweb.asm.Handle bootstrap, Object... args) {
                            super.visitInvokeDynamicInsn(method, desc.replace("L" + mixin + ";", "L" + target + ";"), bootstrap,
                                    java.util.Arrays.stream(args).map(map).toArray());
                        }

                        @Override
                        public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
                            super.visitFrame(type, numLocal, local == null ? null : java.util.Arrays.stream(local).map(map).toArray(),
                                    numStack, stack == null ? null : java.util.Arrays.stream(stack).map(map).toArray());
                        }

                        @Override
                        public void visitLocalVariable(String local, String desc, String signature, org.objectweb.asm.Label start,
                                org.objectweb.asm.Label end, int index) {
                            super.visitLocalVariable(local, desc.equals("L" + mixin + ";") ? "L" + target + ";" : desc, signature, start, end, index);
                        }
                    };
                }
            }, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Passes on a constructor's code after its super constructor call, without debug entries. */
    private static MethodVisitor afterSuperCall(Duck duck, MethodVisitor copy) {
        return new MethodVisitor(Opcodes.ASM9, copy) {
            boolean started;

            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                if (started) super.visitMethodInsn(opcode, owner, name, desc, itf);
                else started = opcode == Opcodes.INVOKESPECIAL && name.equals("<init>") && owner.equals(duck.superName());
            }

            @Override public void visitInsn(int opcode) { if (started) super.visitInsn(opcode); }
            @Override public void visitVarInsn(int opcode, int var) { if (started) super.visitVarInsn(opcode, var); }
            @Override public void visitIntInsn(int opcode, int operand) { if (started) super.visitIntInsn(opcode, operand); }
            @Override public void visitTypeInsn(int opcode, String type) { if (started) super.visitTypeInsn(opcode, type); }
            @Override public void visitFieldInsn(int opcode, String owner, String name, String desc) { if (started) super.visitFieldInsn(opcode, owner, name, desc); }
            @Override public void visitLdcInsn(Object value) { if (started) super.visitLdcInsn(value); }
            @Override public void visitLabel(org.objectweb.asm.Label label) { if (started) super.visitLabel(label); }
            @Override public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) { if (started) super.visitFrame(type, nLocal, local, nStack, stack); }
            @Override public void visitLineNumber(int line, org.objectweb.asm.Label start) { }
            @Override public void visitLocalVariable(String n, String d, String s, org.objectweb.asm.Label a, org.objectweb.asm.Label b, int i) { }
        };
    }

    /** True when the @Inject names this method (by name, or name and descriptor) and its handler fits it. */
    private static boolean fits(Injection injection, String name, String desc, boolean isStatic) {
        boolean named = injection.methods().stream() // an owner before the name ends at its ';', a descriptor's own ';' come after '('
                .map(m -> m.startsWith("L") && m.indexOf(';') > 0 && (m.indexOf('(') < 0 || m.indexOf(';') < m.indexOf('(')) ? m.substring(m.indexOf(';') + 1) : m)
                .anyMatch(m -> m.equals(name) || m.equals(name + desc));
        Type[] target = Type.getArgumentTypes(desc);
        Type[] handler = Type.getArgumentTypes(injection.desc());
        if (injection.at().equals("MODIFY")) { // takes the returned value, then the method's leading arguments, and returns the new value
            return named && isStatic == injection.isStatic() && !name.startsWith("<") && handler.length >= 1 && handler.length <= target.length + 1
                    && handler[0].equals(Type.getReturnType(desc)) && Type.getReturnType(injection.desc()).equals(handler[0])
                    && java.util.Arrays.equals(java.util.Arrays.copyOfRange(handler, 1, handler.length), java.util.Arrays.copyOf(target, handler.length - 1));
        }
        String info = Type.getReturnType(desc) == Type.VOID_TYPE ? CI : CIR;
        if (!named || isStatic != injection.isStatic() || name.equals("<clinit>") || handler.length == 0
                || !handler[handler.length - 1].getInternalName().equals(info)
                || (name.equals("<init>") && List.of("HEAD", "INVOKE").contains(injection.at()))) return false;
        if (handler.length == 1) return true;
        return handler.length == target.length + 1
                && java.util.Arrays.equals(java.util.Arrays.copyOf(handler, target.length), target);
    }

    /** The fields (name:desc) and methods (name(desc)) of the class and its superclasses on the class path. */
    private java.util.Set<String> members(String internalName) {
        java.util.Set<String> members = new java.util.HashSet<>();
        for (String type = internalName; type != null && !type.startsWith("java/"); ) {
            URL url = loader.getResource(type + ".class");
            if (url == null) break;
            String[] next = {null};
            try (InputStream in = url.openStream()) {
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                        next[0] = superName;
                    }

                    @Override
                    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                        members.add(name + ":" + descriptor);
                        return null;
                    }

                    @Override
                    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                        members.add(name + descriptor);
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            type = next[0];
        }
        return members;
    }

    /**
     * Calls each fitting handler at the head of its methods, before their (last) return or before each named call. A mixin whose
     * shadowed fields or methods the target lacks is not applied.
     */
    private byte[] applyInjections(byte[] bytes, String target, List<Injection> all) {
        java.util.Set<String> present = members(target);
        List<Injection> injections = all.stream().filter(i -> present.containsAll(i.shadows())).toList();
        if (injections.isEmpty()) return bytes;
        Map<String, int[]> returnsAndLocals = new HashMap<>(); // name + desc: return count, max locals
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                int[] counts = returnsAndLocals.computeIfAbsent(name + desc, k -> new int[2]);
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitInsn(int opcode) {
                        if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) counts[0]++;
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        counts[1] = maxLocals;
                    }
                };
            }
        }, 0);
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            String owner;
            boolean isInterface;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                owner = name;
                isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor method = super.visitMethod(access, name, desc, signature, exceptions);
                boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
                List<Injection> here = injections.stream().filter(i -> fits(i, name, desc, isStatic)).toList();
                if (here.isEmpty() || (access & Opcodes.ACC_ABSTRACT) != 0) return method;
                int[] counts = returnsAndLocals.get(name + desc);
                Type returned = Type.getReturnType(desc);
                org.objectweb.asm.commons.AnalyzerAdapter[] analyzer = {null}; // the original code's locals and stack, for INVOKE points
                MethodVisitor inject = new MethodVisitor(Opcodes.ASM9, method) {
                    int returns;

                    @Override
                    public void visitCode() {
                        super.visitCode();
                        for (Injection injection : here) {
                            if (!injection.at().equals("HEAD")) continue;
                            int slot = (Type.getArgumentsAndReturnSizes(desc) >> 2) - (isStatic ? 1 : 0); // the first local after the arguments
                            String info = newInfo(injection, name, returned, null, 0);
                            super.visitVarInsn(Opcodes.ASTORE, slot);
                            call(injection, slot);
                            if (!injection.cancellable()) continue;
                            org.objectweb.asm.Label go = new org.objectweb.asm.Label();
                            super.visitVarInsn(Opcodes.ALOAD, slot);
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, CI, "isCancelled", "()Z", false);
                            super.visitJumpInsn(Opcodes.IFEQ, go);
                            if (returned != Type.VOID_TYPE) returnValue(slot);
                            super.visitInsn(returned.getOpcode(Opcodes.IRETURN));
                            super.visitLabel(go);
                            List<Object> locals = new ArrayList<>();
                            if (!isStatic) locals.add(owner);
                            for (Type arg : Type.getArgumentTypes(desc)) locals.add(frameType(arg));
                            locals.add(info);
                            super.visitFrame(Opcodes.F_NEW, locals.size(), locals.toArray(), 0, new Object[0]);
                            super.visitInsn(Opcodes.NOP);
                        }
                    }

                    @Override
                    public void visitInsn(int opcode) {
                        if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                            returns++;
                            for (Injection injection : here) {
                                if (injection.at().equals("MODIFY")) { // the handler, given the value and leading arguments, returns the new value
                                    super.visitVarInsn(returned.getOpcode(Opcodes.ISTORE), counts[1]);
                                    if (!isStatic) super.visitVarInsn(Opcodes.ALOAD, 0);
                                    super.visitVarInsn(returned.getOpcode(Opcodes.ILOAD), counts[1]);
                                    Type[] handler = Type.getArgumentTypes(injection.desc());
                                    for (int i = 1, slot = isStatic ? 0 : 1; i < handler.length; slot += handler[i++].getSize()) {
                                        super.visitVarInsn(handler[i].getOpcode(Opcodes.ILOAD), slot);
                                    }
                                    super.visitMethodInsn(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner,
                                            injection.handler(), injection.desc(), isInterface);
                                    continue;
                                }
                                if (!injection.at().equals("RETURN") && !(injection.at().equals("TAIL") && returns == counts[0])) continue;
                                int slot = counts[1];
                                if (returned != Type.VOID_TYPE) super.visitVarInsn(returned.getOpcode(Opcodes.ISTORE), slot);
                                newInfo(injection, name, returned, returned == Type.VOID_TYPE ? null : returned, slot);
                                super.visitVarInsn(Opcodes.ASTORE, slot + 2);
                                call(injection, slot + 2);
                                if (returned != Type.VOID_TYPE) returnValue(slot + 2);
                            }
                        }
                        super.visitInsn(opcode);
                    }

                    /** Before each call an INVOKE injection names: the handler (a cancelled callback returns there). */
                    @Override
                    public void visitMethodInsn(int opcode, String callOwner, String called, String calledDesc, boolean itf) {
                        for (Injection injection : here) {
                            if (!injection.at().equals("INVOKE") || !injection.call().equals(callOwner + ";" + called + calledDesc)) continue;
                            Object[] locals = frame(analyzer[0].locals);
                            Object[] stack = frame(analyzer[0].stack);
                            newInfo(injection, name, returned, null, 0);
                            super.visitVarInsn(Opcodes.ASTORE, counts[1]);
                            call(injection, counts[1]);
                            if (!injection.cancellable()) continue;
                            org.objectweb.asm.Label go = new org.objectweb.asm.Label();
                            super.visitVarInsn(Opcodes.ALOAD, counts[1]);
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, CI, "isCancelled", "()Z", false);
                            super.visitJumpInsn(Opcodes.IFEQ, go);
                            if (returned != Type.VOID_TYPE) returnValue(counts[1]);
                            super.visitInsn(returned.getOpcode(Opcodes.IRETURN));
                            super.visitLabel(go);
                            super.visitFrame(Opcodes.F_NEW, locals.length, locals, stack.length, stack);
                        }
                        super.visitMethodInsn(opcode, callOwner, called, calledDesc, itf);
                    }

                    /** Leaves a new CallbackInfo (or CallbackInfoReturnable holding the local value) on the stack; returns its type. */
                    private String newInfo(Injection injection, String method, Type returns, Type value, int valueSlot) {
                        String info = returns == Type.VOID_TYPE ? CI : CIR;
                        super.visitTypeInsn(Opcodes.NEW, info);
                        super.visitInsn(Opcodes.DUP);
                        super.visitLdcInsn(method);
                        super.visitInsn(injection.cancellable() ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
                        String ctor = "(Ljava/lang/String;Z)V";
                        if (value != null) {
                            super.visitVarInsn(value.getOpcode(Opcodes.ILOAD), valueSlot);
                            ctor = "(Ljava/lang/String;Z" + (value.getSort() >= Type.ARRAY ? "Ljava/lang/Object;" : value.getDescriptor()) + ")V";
                        }
                        super.visitMethodInsn(Opcodes.INVOKESPECIAL, info, "<init>", ctor, false);
                        return info;
                    }

                    private void call(Injection injection, int infoSlot) {
                        if (!isStatic) super.visitVarInsn(Opcodes.ALOAD, 0);
                        if (Type.getArgumentTypes(injection.desc()).length > 1) {
                            int slot = isStatic ? 0 : 1;
                            for (Type arg : Type.getArgumentTypes(desc)) {
                                super.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                                slot += arg.getSize();
                            }
                        }
                        super.visitVarInsn(Opcodes.ALOAD, infoSlot);
                        super.visitMethodInsn(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner,
                                injection.handler(), injection.desc(), isInterface);
                    }

                    /** Pushes the callback's return value as the method's return type. */
                    private void returnValue(int infoSlot) {
                        super.visitVarInsn(Opcodes.ALOAD, infoSlot);
                        if (returned.getSort() >= Type.ARRAY) {
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;", false);
                            super.visitTypeInsn(Opcodes.CHECKCAST, returned.getInternalName());
                        } else {
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, CIR, "getReturnValue" + returned.getDescriptor(),
                                    "()" + returned.getDescriptor(), false);
                        }
                    }
                };
                if (here.stream().noneMatch(i -> i.at().equals("INVOKE"))) return inject;
                return analyzer[0] = new org.objectweb.asm.commons.AnalyzerAdapter(owner, access, name, desc, inject);
            }
        }, ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }

    /**
     * Replaces each call a @WrapOperation names (in the methods it names) with a call of its handler, given the call's receiver
     * (if any) and arguments, an Operation making the call with the receiver and arguments it is given, and the method's
     * arguments the handler takes after it. Each call site gets a private static method that calls the handler and one that
     * the Operation runs. A mixin whose shadowed fields or methods the target lacks is not applied.
     */
    private byte[] applyWrappedCalls(byte[] bytes, String target, List<WrappedCall> all) {
        java.util.Set<String> present = members(target);
        List<WrappedCall> calls = all.stream().filter(c -> present.containsAll(c.shadows())).toList();
        if (calls.isEmpty()) return bytes;
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        List<Object[]> sites = new ArrayList<>(); // helper name and descriptor, handler, call's opcode, owner, name, descriptor, interface, value count
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor method = super.visitMethod(access, name, desc, signature, exceptions);
                boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
                List<WrappedCall> here = calls.stream().filter(c -> c.isStatic() == isStatic && named(c.methods(), name, desc)).toList();
                if (here.isEmpty() || name.startsWith("<")) return method;
                Type[] args = Type.getArgumentTypes(desc);
                return new MethodVisitor(Opcodes.ASM9, method) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String called, String calledDesc, boolean itf) {
                        for (WrappedCall wrapped : here) {
                            if (opcode == Opcodes.INVOKESPECIAL || !wrapped.call().equals(owner + ";" + called + calledDesc)) continue;
                            List<Type> values = new ArrayList<>(); // the call's receiver and arguments
                            if (opcode != Opcodes.INVOKESTATIC) values.add(Type.getObjectType(owner));
                            values.addAll(List.of(Type.getArgumentTypes(calledDesc)));
                            Type[] takes = Type.getArgumentTypes(wrapped.desc());
                            int[] slots = extraSlots(wrapped, takes, values.size() + 1, args, isStatic);
                            if (slots == null || !List.of(takes).subList(0, values.size()).equals(values)
                                    || !Type.getReturnType(wrapped.desc()).equals(Type.getReturnType(calledDesc))) continue;
                            List<Type> helperArgs = new ArrayList<>(values);
                            if (!isStatic) {
                                helperArgs.add(Type.getObjectType(target));
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                            }
                            for (int i = 0; i < slots.length; i++) {
                                Type extra = takes[values.size() + 1 + i];
                                helperArgs.add(extra);
                                super.visitVarInsn(extra.getOpcode(Opcodes.ILOAD), slots[i]);
                            }
                            String helper = wrapped.handler() + "$operation" + sites.size();
                            String helperDesc = Type.getMethodDescriptor(Type.getReturnType(calledDesc), helperArgs.toArray(Type[]::new));
                            sites.add(new Object[] {helper, helperDesc, wrapped, opcode, owner, called, calledDesc, itf, values.size()});
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, target, helper, helperDesc, false);
                            return;
                        }
                        super.visitMethodInsn(opcode, owner, called, calledDesc, itf);
                    }
                };
            }

            @Override
            public void visitEnd() {
                for (Object[] site : sites) addSite(cv, target, site);
                super.visitEnd();
            }
        }, 0);
        return sites.isEmpty() ? bytes : writer.toByteArray();
    }

    /** The method's local slots the handler's parameters after the Operation (from index first) take, or null when one has none. */
    private static int[] extraSlots(WrappedCall wrapped, Type[] takes, int first, Type[] args, boolean isStatic) {
        if (takes.length < first || !takes[first - 1].getInternalName().equals(OPERATION)) return null;
        int[] argSlots = new int[args.length];
        for (int i = 0, slot = isStatic ? 0 : 1; i < args.length; slot += args[i++].getSize()) argSlots[i] = slot;
        int[] slots = new int[takes.length - first];
        for (int i = 0; i < slots.length; i++) {
            Type type = takes[first + i];
            List<Integer> same = java.util.stream.IntStream.range(0, args.length).filter(j -> args[j].equals(type)).boxed().toList();
            if (wrapped.extras().get(i).equals("LOCAL") && same.size() == 1) slots[i] = argSlots[same.getFirst()];
            else if (wrapped.extras().get(i).equals("ARG") && i < args.length && args[i].equals(type)) slots[i] = argSlots[i];
            else return null;
        }
        return slots;
    }

    /** The method a wrapped call site calls (it calls the handler) and the one its Operation runs (the original call). */
    private static void addSite(ClassVisitor out, String target, Object[] site) {
        String helper = (String) site[0], helperDesc = (String) site[1];
        WrappedCall wrapped = (WrappedCall) site[2];
        int opcode = (Integer) site[3], values = (Integer) site[8];
        String owner = (String) site[4], called = (String) site[5], calledDesc = (String) site[6];
        Type[] helperArgs = Type.getArgumentTypes(helperDesc);
        Type returned = Type.getReturnType(calledDesc);
        String operation = "([Ljava/lang/Object;)Ljava/lang/Object;";
        MethodVisitor method = out.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, helper, helperDesc, null, null);
        method.visitCode();
        int[] slots = new int[helperArgs.length];
        for (int i = 0, slot = 0; i < helperArgs.length; slot += helperArgs[i++].getSize()) slots[i] = slot;
        if (!wrapped.isStatic()) method.visitVarInsn(Opcodes.ALOAD, slots[values]);
        for (int i = 0; i < values; i++) method.visitVarInsn(helperArgs[i].getOpcode(Opcodes.ILOAD), slots[i]);
        method.visitInvokeDynamicInsn("call", "()L" + OPERATION + ";",
                new org.objectweb.asm.Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory",
                        "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
                                + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)"
                                + "Ljava/lang/invoke/CallSite;", false),
                Type.getMethodType(operation), new org.objectweb.asm.Handle(Opcodes.H_INVOKESTATIC, target, helper + "$call", operation, false),
                Type.getMethodType(operation));
        for (int i = values + (wrapped.isStatic() ? 0 : 1); i < helperArgs.length; i++) {
            method.visitVarInsn(helperArgs[i].getOpcode(Opcodes.ILOAD), slots[i]);
        }
        method.visitMethodInsn(wrapped.isStatic() ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, target, wrapped.handler(), wrapped.desc(), false);
        method.visitInsn(returned.getOpcode(Opcodes.IRETURN));
        method.visitMaxs(0, 0);
        method.visitEnd();
        // The Operation's body: unpacks the receiver and arguments it is called with and makes the original call.
        MethodVisitor bridge = out.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, helper + "$call", operation, null, null);
        bridge.visitCode();
        for (int i = 0; i < values; i++) {
            bridge.visitVarInsn(Opcodes.ALOAD, 0);
            bridge.visitLdcInsn(i);
            bridge.visitInsn(Opcodes.AALOAD);
            unbox(bridge, helperArgs[i]);
        }
        bridge.visitMethodInsn(opcode, owner, called, calledDesc, (Boolean) site[7]);
        box(bridge, returned);
        bridge.visitInsn(Opcodes.ARETURN);
        bridge.visitMaxs(0, 0);
        bridge.visitEnd();
    }

    /** True when one of the names (by name, or name and descriptor) is the method's; a lambda named lambda$m$N stands for each lambda of m. */
    private static boolean named(List<String> methods, String name, String desc) {
        return methods.stream().map(m -> m.startsWith("L") && m.indexOf(';') > 0 && (m.indexOf('(') < 0 || m.indexOf(';') < m.indexOf('('))
                ? m.substring(m.indexOf(';') + 1) : m).anyMatch(m -> m.equals(name) || m.equals(name + desc)
                || m.matches("lambda\\$.+\\$\\d+") && name.matches("lambda\\$.+\\$\\d+")
                && m.substring(0, m.lastIndexOf('$')).equals(name.substring(0, name.lastIndexOf('$'))));
    }

    /**
     * Wraps each fitting method in its handler, one wrapper after another: the method's body moves to a private
     * method, and the method calls the handler with its arguments and an Operation that runs the moved body with
     * the arguments it is called with. A mixin whose shadowed fields or methods the target lacks is not applied.
     */
    private byte[] applyWraps(byte[] bytes, String target, List<Wrap> all) {
        java.util.Set<String> present = members(target);
        List<Wrap> wraps = all.stream().filter(w -> present.containsAll(w.shadows())).toList();
        for (int i = 0; i < wraps.size(); i++) bytes = applyWrap(bytes, wraps.get(i), i);
        return bytes;
    }

    private static byte[] applyWrap(byte[] bytes, Wrap wrap, int index) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            String owner;
            boolean isInterface;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                owner = name;
                isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
                if (isInterface || (access & Opcodes.ACC_ABSTRACT) != 0 || !wraps(wrap, name, desc, isStatic)) {
                    return super.visitMethod(access, name, desc, signature, exceptions);
                }
                String moved = name + "$wrapped" + index;
                String call = moved + "$call";
                String callDesc = "(" + (isStatic ? "" : "L" + owner + ";") + "[Ljava/lang/Object;)Ljava/lang/Object;";
                Type[] args = Type.getArgumentTypes(desc);
                Type returned = Type.getReturnType(desc);
                // The method itself: the handler, given the arguments and the original as an Operation.
                MethodVisitor method = super.visitMethod(access, name, desc, signature, exceptions);
                method.visitCode();
                if (!isStatic) method.visitVarInsn(Opcodes.ALOAD, 0);
                int slot = isStatic ? 0 : 1;
                for (Type arg : args) {
                    method.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                    slot += arg.getSize();
                }
                if (!isStatic) method.visitVarInsn(Opcodes.ALOAD, 0);
                method.visitInvokeDynamicInsn("call", "(" + (isStatic ? "" : "L" + owner + ";") + ")L" + OPERATION + ";",
                        new org.objectweb.asm.Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory",
                                "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
                                        + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)"
                                        + "Ljava/lang/invoke/CallSite;", false),
                        Type.getMethodType("([Ljava/lang/Object;)Ljava/lang/Object;"),
                        new org.objectweb.asm.Handle(Opcodes.H_INVOKESTATIC, owner, call, callDesc, false),
                        Type.getMethodType("([Ljava/lang/Object;)Ljava/lang/Object;"));
                method.visitMethodInsn(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner, wrap.handler(), wrap.desc(), false);
                method.visitInsn(returned.getOpcode(Opcodes.IRETURN));
                method.visitMaxs(0, 0);
                method.visitEnd();
                // The Operation's body: unpacks the arguments it is called with and runs the moved original.
                MethodVisitor bridge = super.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                        call, callDesc, null, null);
                bridge.visitCode();
                if (!isStatic) bridge.visitVarInsn(Opcodes.ALOAD, 0);
                for (int i = 0; i < args.length; i++) {
                    bridge.visitVarInsn(Opcodes.ALOAD, isStatic ? 0 : 1);
                    bridge.visitLdcInsn(i);
                    bridge.visitInsn(Opcodes.AALOAD);
                    unbox(bridge, args[i]);
                }
                bridge.visitMethodInsn(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner, moved, desc, false);
                box(bridge, returned);
                bridge.visitInsn(Opcodes.ARETURN);
                bridge.visitMaxs(0, 0);
                bridge.visitEnd();
                // The original body, moved.
                int movedAccess = access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
                return super.visitMethod(movedAccess, moved, desc, null, exceptions);
            }
        }, 0);
        return writer.toByteArray();
    }

    /**
     * Replaces each call a redirect names (in the methods it names) with a call of its handler on this object, given
     * the call's receiver (if any) and arguments. A mixin whose shadowed fields or methods the target lacks is not applied.
     */
    private byte[] applyRedirects(byte[] bytes, String target, List<Redirection> all) {
        java.util.Set<String> present = members(target);
        List<Redirection> redirections = all.stream().filter(r -> present.containsAll(r.shadows())).toList();
        if (redirections.isEmpty()) return bytes;
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor method = super.visitMethod(access, name, desc, signature, exceptions);
                List<Redirection> here = redirections.stream().filter(r -> r.isStatic() == ((access & Opcodes.ACC_STATIC) != 0))
                        .filter(r -> r.methods().stream().anyMatch(m -> m.equals(name) || m.equals(name + desc))).toList();
                if (here.isEmpty()) return method;
                return new MethodVisitor(Opcodes.ASM9, method) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String called, String calledDesc, boolean isInterface) {
                        for (Redirection redirection : here) {
                            if (!redirection.call().equals(owner + ";" + called + calledDesc)) continue;
                            Type[] handler = Type.getArgumentTypes(redirection.desc());
                            int taken = Type.getArgumentTypes(calledDesc).length + (opcode == Opcodes.INVOKESTATIC ? 0 : 1); // receiver and arguments
                            if (redirection.isStatic() ? handler.length < taken : handler.length != taken) continue;
                            if (redirection.isStatic()) {
                                // The call's receiver and arguments are on the stack; the method's leading arguments follow.
                                for (int i = taken, slot = 0; i < handler.length; slot += handler[i++].getSize()) {
                                    super.visitVarInsn(handler[i].getOpcode(Opcodes.ILOAD), slot);
                                }
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, target, redirection.handler(), redirection.desc(), false);
                                return;
                            }
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            if (taken == 1) {
                                super.visitInsn(Opcodes.SWAP);
                            } else if (taken == 2) {
                                super.visitInsn(Opcodes.DUP_X2);
                                super.visitInsn(Opcodes.POP);
                            }
                            super.visitMethodInsn(Opcodes.INVOKESPECIAL, target, redirection.handler(), redirection.desc(), false);
                            return;
                        }
                        super.visitMethodInsn(opcode, owner, called, calledDesc, isInterface);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }

    /**
     * Passes the last argument of each call a @ModifyArg names (in the methods it names) through its handler, whose result the
     * call gets instead. A mixin whose shadowed fields or methods the target lacks is not applied.
     */
    private byte[] applyArgModifications(byte[] bytes, String target, List<ArgModification> all) {
        java.util.Set<String> present = members(target);
        List<ArgModification> modifications = all.stream().filter(m -> present.containsAll(m.shadows())).toList();
        if (modifications.isEmpty()) return bytes;
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor method = super.visitMethod(access, name, desc, signature, exceptions);
                List<ArgModification> here = modifications.stream().filter(m -> m.isStatic() == ((access & Opcodes.ACC_STATIC) != 0))
                        .filter(m -> m.methods().stream().anyMatch(n -> n.equals(name) || n.equals(name + desc))).toList();
                if (here.isEmpty()) return method;
                return new MethodVisitor(Opcodes.ASM9, method) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String called, String calledDesc, boolean isInterface) {
                        for (ArgModification modification : here) {
                            if (!modification.call().equals(owner + ";" + called + calledDesc)) continue;
                            if (modification.isStatic()) {
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, target, modification.handler(), modification.desc(), false);
                            } else { // the handler's receiver goes under the argument
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitInsn(Opcodes.SWAP);
                                super.visitMethodInsn(Opcodes.INVOKESPECIAL, target, modification.handler(), modification.desc(), false);
                            }
                        }
                        super.visitMethodInsn(opcode, owner, called, calledDesc, isInterface);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }

    /** True when the argument is the call's last and takes one slot, and the handler takes it alone and returns its type. */
    private static boolean modifiable(String call, int index, String handler) {
        Type[] args = Type.getArgumentTypes(call.substring(call.indexOf('(')));
        Type[] takes = Type.getArgumentTypes(handler);
        return index == args.length - 1 && args[index].getSize() == 1 && takes.length == 1 && takes[0].equals(args[index])
                && Type.getReturnType(handler).equals(args[index]);
    }

    /** True when the redirected call takes no argument or one of a single slot, and the handler takes it (after the receiver, for a call that has one). */
    private static boolean redirectable(String call, String handler) {
        Type[] args = Type.getArgumentTypes(call.substring(call.indexOf('(')));
        int takes = Type.getArgumentTypes(handler).length;
        return args.length <= 1 && (args.length == 0 || args[0].getSize() == 1) && (takes == args.length + 1 || takes == args.length);
    }

    /** True when the @WrapMethod names this method (by name, or name and descriptor) and its handler takes its arguments and an Operation. */
    private static boolean wraps(Wrap wrap, String name, String desc, boolean isStatic) {
        boolean named = wrap.methods().stream().anyMatch(m -> {
            int owner = m.indexOf(';');
            String bare = m.startsWith("L") && owner > 0 && (m.indexOf('(') < 0 || owner < m.indexOf('(')) ? m.substring(owner + 1) : m;
            return bare.equals(name) || bare.equals(name + desc);
        });
        Type[] args = Type.getArgumentTypes(desc);
        Type[] handler = Type.getArgumentTypes(wrap.desc());
        return named && isStatic == wrap.isStatic() && !name.startsWith("<") && handler.length == args.length + 1
                && java.util.Arrays.equals(java.util.Arrays.copyOf(handler, args.length), args)
                && handler[args.length].getInternalName().equals(OPERATION)
                && Type.getReturnType(wrap.desc()).equals(Type.getReturnType(desc));
    }

    /** Turns the Object on the stack into a value of this type. */
    private static void unbox(MethodVisitor method, Type type) {
        if (type.getSort() >= Type.ARRAY) {
            method.visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
            return;
        }
        String boxed = boxed(type);
        method.visitTypeInsn(Opcodes.CHECKCAST, boxed);
        method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, boxed, type.getClassName() + "Value", "()" + type.getDescriptor(), false);
    }

    /** Turns the value of this type on the stack into an Object (null for void). */
    private static void box(MethodVisitor method, Type type) {
        if (type == Type.VOID_TYPE) method.visitInsn(Opcodes.ACONST_NULL);
        else if (type.getSort() < Type.ARRAY) {
            method.visitMethodInsn(Opcodes.INVOKESTATIC, boxed(type), "valueOf", "(" + type.getDescriptor() + ")L" + boxed(type) + ";", false);
        }
    }

    private static String boxed(Type type) {
        return switch (type.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.BYTE -> "java/lang/Byte";
            case Type.CHAR -> "java/lang/Character";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            default -> "java/lang/Double";
        };
    }

    /** A stack map frame's entries from the analyzer's slots (a long or double's second slot dropped). */
    private static Object[] frame(List<Object> slots) {
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            entries.add(slots.get(i));
            if (slots.get(i).equals(Opcodes.LONG) || slots.get(i).equals(Opcodes.DOUBLE)) i++;
        }
        return entries.toArray();
    }

    /** The stack map entry of a local of this type. */
    private static Object frameType(Type type) {
        return switch (type.getSort()) {
            case Type.BOOLEAN, Type.BYTE, Type.CHAR, Type.SHORT, Type.INT -> Opcodes.INTEGER;
            case Type.FLOAT -> Opcodes.FLOAT;
            case Type.LONG -> Opcodes.LONG;
            case Type.DOUBLE -> Opcodes.DOUBLE;
            case Type.ARRAY -> type.getDescriptor();
            default -> type.getInternalName();
        };
    }

    /** Replaces the bodies of an accessor interface's static members with access to the target's statics. */
    private byte[] applyStatics(byte[] bytes, List<Member> members) {
        Map<String, String> fields = targetFields(members.getFirst().owner());
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                for (Member member : members) {
                    if (member.name().equals(name) && member.desc().equals(descriptor)) {
                        MethodVisitor method = super.visitMethod(access, name, descriptor, signature, exceptions);
                        method.visitCode();
                        emitBody(method, member, member.owner(), fields, true, false);
                        method.visitMaxs(0, 0);
                        method.visitEnd();
                        return null;
                    }
                }
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }
        }, 0);
        return writer.toByteArray();
    }

    private Map<String, String> targetFields(String target) {
        Map<String, String> fields = new HashMap<>();
        URL url = loader.getResource(target + ".class");
        if (url == null) return fields;
        try (InputStream in = url.openStream()) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                    fields.put(name, descriptor);
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return fields;
    }

    /** Loads the arguments, reaches the field or method, and returns. (The receiver, if any, is already on the stack.) */
    private static void emitBody(MethodVisitor method, Member member, String target, Map<String, String> fields,
            boolean isStatic, boolean targetIsInterface) {
        Type type = Type.getMethodType(member.desc());
        Type[] args = type.getArgumentTypes();
        if (member.invoker() && member.target().equals("<init>")) {
            method.visitTypeInsn(Opcodes.NEW, target);
            method.visitInsn(Opcodes.DUP);
        }
        int slot = isStatic ? 0 : 1;
        for (Type arg : args) {
            method.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
            slot += arg.getSize();
        }
        if (member.invoker()) {
            if (member.target().equals("<init>")) {
                method.visitMethodInsn(Opcodes.INVOKESPECIAL, target, "<init>",
                        Type.getMethodDescriptor(Type.VOID_TYPE, args), false);
            } else {
                int opcode = isStatic ? Opcodes.INVOKESTATIC : targetIsInterface ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL;
                method.visitMethodInsn(opcode, target, member.target(), member.desc(), targetIsInterface);
            }
            method.visitInsn(type.getReturnType().getOpcode(Opcodes.IRETURN));
            return;
        }
        String fieldDesc = fields.getOrDefault(member.target(),
                args.length == 1 ? args[0].getDescriptor() : type.getReturnType().getDescriptor());
        if (args.length == 1) {
            if (!fieldDesc.equals(args[0].getDescriptor()) && Type.getType(fieldDesc).getSort() >= Type.ARRAY) {
                method.visitTypeInsn(Opcodes.CHECKCAST, Type.getType(fieldDesc).getInternalName());
            }
            method.visitFieldInsn(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, target, member.target(), fieldDesc);
            method.visitInsn(Opcodes.RETURN);
        } else {
            method.visitFieldInsn(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target, member.target(), fieldDesc);
            Type returned = type.getReturnType();
            if (!fieldDesc.equals(returned.getDescriptor()) && returned.getSort() >= Type.ARRAY) {
                method.visitTypeInsn(Opcodes.CHECKCAST, returned.getInternalName());
            }
            method.visitInsn(returned.getOpcode(Opcodes.IRETURN));
        }
    }
}
