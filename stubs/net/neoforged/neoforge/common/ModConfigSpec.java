// Stand-in for NeoForge's ModConfigSpec: the keys of a config file, with their defaults, ranges
// and comments. A value is readable once its file has been loaded and corrected.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> comments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> comments) {
        this.values = values;
        this.comments = comments;
    }

    /**
     * Puts every value of the config into its type and range, a default where it is missing or of
     * the wrong type, and makes the values readable. Says whether anything had to be corrected.
     */
    public boolean correct(CommentedConfig config) {
        boolean corrected = false;
        for (ConfigValue<?> value : values) {
            Object raw = config.get(value.path);
            Object fixed = value.correct(raw);
            if (!fixed.equals(raw)) {
                config.set(value.path, fixed);
                corrected = true;
            }
        }
        // Writes each comment as given, where NeoForge also adds a line naming the value's range.
        comments.forEach(config::setComment);
        return corrected;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.addAll(next(name));
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        /**
         * The name is one key here, unlike NeoForge, which splits a dotted name into nested
         * sections.
         */
        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(next(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(next(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(next(name), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, comments);
        }

        /** The full path of the next key or section, which takes the pending comment. */
        private List<String> next(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            if (comment != null) {
                comments.put(full, comment);
                comment = null;
            }
            return full;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T extends Comparable<T>> {
        private final List<String> path;
        private final T defaultValue;
        private final T min;
        private final T max;
        private T value;

        ConfigValue(List<String> path, T defaultValue, T min, T max) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
        }

        public T get() {
            if (value == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        private T correct(Object raw) {
            T v = defaultValue.getClass().isInstance(raw) ? (T) raw
                    : raw instanceof Number number ? convert(number) : defaultValue;
            value = min == null ? v : v.compareTo(min) < 0 ? min : v.compareTo(max) > 0 ? max : v;
            return value;
        }

        /** A number of another type, made this value's type; a default where numbers don't fit. */
        T convert(Number number) {
            return defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, null, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, min, max);
        }

        @Override
        Integer convert(Number number) {
            return number.intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, min, max);
        }

        @Override
        Double convert(Number number) {
            return number.doubleValue();
        }
    }
}
