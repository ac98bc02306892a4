// Stand-in for NeoForge's ModConfigSpec: a declared set of config entries read from a TOML file or their defaults.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * Host helper: reads the TOML file at {@code file}; each entry takes the file's value after
     * correction (wrong type or missing = default, out of range = clamped to the range). When the file
     * is absent, or something had to be corrected, the corrected config is written back with comments.
     */
    public void loadFrom(Path file) {
        CommentedConfig config;
        boolean existed = Files.isRegularFile(file);
        if (existed) {
            try {
                config = TomlFormat.instance().createParser().parse(Files.readString(file));
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Could not read config file " + file, e);
            }
        } else {
            config = TomlFormat.newConfig();
        }
        boolean corrected = !existed;
        for (ConfigValue<?> value : values) {
            Object raw = config.get(value.path);
            Object accepted = value.correct(raw);
            if (raw == null || !raw.equals(accepted)) {
                corrected = true;
            }
            value.setLoaded(accepted);
        }
        if (corrected) {
            CommentedConfig out = TomlFormat.newConfig();
            for (ConfigValue<?> value : values) {
                out.set(value.path, value.get());
                if (!value.comment.isEmpty()) {
                    out.setComment(value.path, value.comment);
                }
            }
            try {
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                TomlFormat.instance().createWriter().write(out, file, WritingMode.REPLACE);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Could not write config file " + file, e);
            }
        }
    }

    /** One config entry. Reads its default until a file was loaded. */
    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        private T value;
        private boolean loaded;

        /**
         * worldRestart is ignored in this stub, while NeoForge stores it as the entry's restart
         * requirement.
         */
        ConfigValue(List<String> path, T defaultValue, String comment, boolean worldRestart) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        @Override
        public T get() {
            // Before any load this stub returns the default, unlike NeoForge, whose get throws
            // IllegalStateException until the config is loaded.
            return loaded ? value : defaultValue;
        }

        /** The value this entry accepts for the raw file value (null = missing). */
        @SuppressWarnings("unchecked")
        T correct(Object raw) {
            if (raw != null && defaultValue.getClass().isInstance(raw)) {
                return (T) raw;
            }
            return defaultValue;
        }

        @SuppressWarnings("unchecked")
        void setLoaded(Object accepted) {
            this.value = (T) accepted;
            this.loaded = true;
        }
    }

    /** A double entry with an inclusive range. */
    public static final class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment, boolean worldRestart) {
            super(path, defaultValue, comment, worldRestart);
            this.min = min;
            this.max = max;
        }

        @Override
        Double correct(Object raw) {
            if (!(raw instanceof Number number)) {
                return defaultValue;
            }
            double d = number.doubleValue();
            if (Double.isNaN(d)) {
                return defaultValue;
            }
            return Math.max(min, Math.min(max, d));
        }
    }

    /** Declares entries; push/pop nest them in sections, comment/worldRestart apply to the next entry. */
    public static final class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String pendingComment = "";
        private boolean pendingWorldRestart;

        public Builder push(String section) {
            currentPath.addAll(Arrays.asList(section.split("\\.")));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalStateException("Attempted to pop " + count + " sections from " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder worldRestart() {
            pendingWorldRestart = true;
            return this;
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            if (min > max || defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Default " + defaultValue + " of " + name + " is outside [" + min + ", " + max + "]");
            }
            DoubleValue value = new DoubleValue(pathOf(name), defaultValue, min, max, pendingComment, pendingWorldRestart);
            return add(value);
        }

        private List<String> pathOf(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(Arrays.asList(name.split("\\.")));
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> existing : values) {
                if (existing.path.equals(value.path)) {
                    throw new IllegalArgumentException("Config entry " + value.path + " is defined twice");
                }
            }
            values.add(value);
            pendingComment = "";
            pendingWorldRestart = false;
            return value;
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Config sections still pushed: " + currentPath);
            }
            return new ModConfigSpec(values);
        }
    }
}
