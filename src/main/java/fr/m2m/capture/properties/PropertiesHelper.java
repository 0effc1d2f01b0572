/*
 * Loads Java properties from a file and reads them through typed getters. Every getter goes
 * through parse, which looks up the enum constant's name, trims the value and passes it to a
 * converter. Any conversion failure is wrapped with the key and the source. The list getters split
 * the trimmed value on commas and convert each item.
 */
package fr.m2m.capture.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Java properties read by typed getters keyed by an enum constant's {@code name()}: decimal ints, or
 * hexadecimal digits with {@link NumericFormat#HEXADECIMAL} (up to 32 bits: {@code FFCEACEA} is negative),
 * doubles, booleans, and comma-separated lists ({@code SamplingPeriodList=10,20,40}).
 * A missing key or a bad value throws {@link IllegalArgumentException}.
 */
public class PropertiesHelper extends java.util.Properties {

    private static final long serialVersionUID = 1L;

    public enum NumericFormat {
        DECIMAL,
        HEXADECIMAL
    }

    /**
     * Used in error messages. It keeps the default label until load(File) has read the stream,
     * because it is set only after load(in) returns without throwing.
     */
    private String source = "properties";

    public void load(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            load(in);
        }
        source = file.getPath();
    }

    public int getInt(Enum<?> key) {
        return getInt(key, NumericFormat.DECIMAL);
    }

    public int getInt(Enum<?> key, NumericFormat format) {
        // Hexadecimal uses parseUnsignedInt, so eight digits fill all 32 bits: FFFFFFFF gives -1,
        // where parseInt would reject it as out of range.
        return parse(key, v -> format == NumericFormat.HEXADECIMAL ? Integer.parseUnsignedInt(v, 16) : Integer.parseInt(v));
    }

    public double getDouble(Enum<?> key) {
        return parse(key, Double::parseDouble);
    }

    public boolean getBool(Enum<?> key) {
        return parse(key, v -> {
            // Boolean.parseBoolean alone would turn any text other than true into false, so any
            // other value is rejected here first.
            if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException(v);
            }
            return Boolean.parseBoolean(v);
        });
    }

    public List<Integer> getIntList(Enum<?> key) {
        return parse(key, v -> list(v, Integer::parseInt));
    }

    public List<Double> getDoubleList(Enum<?> key) {
        return parse(key, v -> list(v, Double::parseDouble));
    }

    private <T> T parse(Enum<?> key, Function<String, T> parser) {
        String value = getProperty(key.name());
        if (value == null) {
            throw new IllegalArgumentException("Missing property <" + key.name() + "> in <" + source + ">");
        }
        try {
            // NumberFormatException extends IllegalArgumentException, so a bad number from any
            // converter is caught below and reported with its key.
            return parser.apply(value.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid value <" + value + "> of property <" + key.name() + "> in <"
                    + source + ">", e);
        }
    }

    private static <T> List<T> list(String value, Function<String, T> parser) {
        List<T> res = new ArrayList<>();
        // Each item is trimmed, so "10, 20 ,40" gives [10, 20, 40]. String.split drops trailing
        // empty items, so "10,20," gives [10, 20], but an inner empty item is passed to the
        // parser.
        for (String item : value.split(",")) {
            res.add(parser.apply(item.trim()));
        }
        return res;
    }
}
