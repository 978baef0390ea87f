// Stand-in for Fabric Loader's game class loader: defines the game's and the mods' classes itself,
// each passed through the Mixin transformer, while Java, the launcher, Mixin, ASM and the libraries
// come from the parent. Resources are looked up in the given folders before the class path.
package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

final class GameClassLoader extends ClassLoader {
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.xml.", "org.w3c.", "org.spongepowered.", "org.objectweb.asm.", "org.apache.logging.",
            "com.google.", "org.jetbrains.", "org.intellij.", "net.fabricmc.loader.");
    private final List<Path> resourceRoots;

    GameClassLoader(ClassLoader parent, List<Path> resourceRoots) {
        super("game", parent);
        this.resourceRoots = resourceRoots;
    }

    /**
     * Unlike the default ClassLoader order, which asks the parent first, every class outside the
     * listed prefixes is read from the parent's class path and defined here after the Mixin
     * transformer. Each GameClassLoader therefore holds its own copies of the game's and the mods'
     * classes, even where the parent could load them.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (PARENT_FIRST.stream().anyMatch(name::startsWith))
            return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null)
                        throw new ClassNotFoundException(name);
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = MixinServiceStandIn.transformer.transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve)
                resolveClass(loaded);
            return loaded;
        }
    }

    /**
     * Looks in the given folders before asking the parent, the reverse of the default ClassLoader
     * order. ClassLoader.getResourceAsStream goes through getResource, so streams follow the same
     * order.
     */
    @Override
    public URL getResource(String name) {
        for (Path root : resourceRoots) {
            Path file = root.resolve(name);
            if (Files.exists(file)) {
                try {
                    return file.toUri().toURL();
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return getParent().getResource(name);
    }
}
