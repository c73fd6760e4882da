// Stand-in for the loader's mod discovery: reads the mod id from META-INF/neoforge.mods.toml,
// then, among the classes compiled beside that file, constructs the @Mod class with that id and
// registers the @EventBusSubscriber classes of that id on the bus.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;

public final class ModLoader {
    private ModLoader() {
    }

    public static ModContainer load(IEventBus bus) throws Exception {
        URL modsToml = ModLoader.class.getResource("/META-INF/neoforge.mods.toml");
        List<Config> mods = TomlFormat.instance().createParser().parse(modsToml).get("mods");
        // Only the first mods entry is loaded, where the real loader loads every mod the file
        // lists.
        String modId = mods.get(0).get("modId");
        Path root = Path.of(modsToml.toURI()).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false,
                        ModLoader.class.getClassLoader()));
            }
        }
        ModContainer container = new ModContainer(modId);
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                // Needs a public constructor taking exactly the bus and the container, where the
                // real loader accepts other parameter sets.
                type.getConstructor(IEventBus.class, ModContainer.class).newInstance(bus, container);
            }
        }
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId)) {
                bus.register(type);
            }
        }
        return container;
    }
}
