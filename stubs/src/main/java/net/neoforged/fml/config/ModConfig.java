// Stand-in for FML's ModConfig: one config registered by a mod (type, spec, owning mod, file name).
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    public enum Type {
        SERVER;

        /** "server", "client", ... as used in default file names. */
        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    /**
     * Host helper: loads this config from {@code directory/fileName} (e.g. {@code <world>/serverconfig}),
     * or its defaults when the file is absent (the defaults are then written to the file).
     */
    public void loadFrom(Path directory) {
        spec.loadFrom(directory.resolve(fileName));
    }
}
