// Stand-in for the loader's ModConfig: a registered config spec and its file,
// <world>/serverconfig/<modid>-server.toml, read and corrected with night-config.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        SERVER
    }

    private final ModConfigSpec spec;
    private final String fileName;
    private CommentedFileConfig file;
    private String loadedText;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    /** Reads the file from the world's serverconfig folder, writing it first when missing. */
    public void load(Path world) throws IOException {
        Path path = world.resolve("serverconfig").resolve(fileName);
        Files.createDirectories(path.getParent());
        file = CommentedFileConfig.builder(path, TomlFormat.instance()).preserveInsertionOrder().sync().build();
        read();
    }

    /** Reads the file again when it has changed on disk since it was last read; says whether it did. */
    public boolean reloadIfChanged() throws IOException {
        if (text().equals(loadedText)) {
            return false;
        }
        read();
        return true;
    }

    private void read() throws IOException {
        file.load();
        if (spec.correct(file)) {
            file.save();
        }
        loadedText = text();
    }

    private String text() throws IOException {
        return Files.exists(file.getNioPath()) ? Files.readString(file.getNioPath()) : "";
    }
}
