package fr.m2m.capture.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Java properties read by typed getters keyed by an enum constant's {@code name()}.
 * <ul>
 * <li>ints: decimal, or hexadecimal with a {@code 0x} prefix; with {@link NumericFormat#HEXADECIMAL}
 * plain hexadecimal digits ({@code 0x} optional), up to 32 bits ({@code FFCEACEA} gives a negative int);</li>
 * <li>doubles: {@link Double#parseDouble}; booleans: {@code true/false}, {@code yes/no}, {@code 1/0};</li>
 * <li>lists: elements separated by commas, semicolons or white space, optionally in brackets
 * ({@code SamplingPeriodList=10,20,40}); an empty value is an empty list.</li>
 * </ul>
 * A missing key or a value that does not parse throws {@link IllegalArgumentException} naming the key
 * and the file.
 */
public class PropertiesHelper extends java.util.Properties {

    private static final long serialVersionUID = 1L;

    /** How an integer value is written in the file. */
    public enum NumericFormat {
        DECIMAL,
        HEXADECIMAL
    }

    private String source = "properties";

    public PropertiesHelper() {
        super();
    }

    /** Loads a properties file (ISO-8859-1, as {@link java.util.Properties#load(InputStream)}). */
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
        String value = getValue(key);
        try {
            return parseInt(value, format);
        } catch (NumberFormatException e) {
            throw invalid(key, value, e);
        }
    }

    public double getDouble(Enum<?> key) {
        String value = getValue(key);
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw invalid(key, value, e);
        }
    }

    public boolean getBool(Enum<?> key) {
        String value = getValue(key);
        switch (value.toLowerCase(Locale.ROOT)) {
        case "true":
        case "yes":
        case "1":
            return true;
        case "false":
        case "no":
        case "0":
            return false;
        default:
            throw invalid(key, value, null);
        }
    }

    public List<Integer> getIntList(Enum<?> key) {
        String value = getValue(key);
        List<Integer> res = new ArrayList<>();
        try {
            for (String item : splitList(value)) {
                res.add(parseInt(item, NumericFormat.DECIMAL));
            }
        } catch (NumberFormatException e) {
            throw invalid(key, value, e);
        }
        return res;
    }

    public List<Double> getDoubleList(Enum<?> key) {
        String value = getValue(key);
        List<Double> res = new ArrayList<>();
        try {
            for (String item : splitList(value)) {
                res.add(Double.parseDouble(item));
            }
        } catch (NumberFormatException e) {
            throw invalid(key, value, e);
        }
        return res;
    }

    private String getValue(Enum<?> key) {
        String value = getProperty(key.name());
        if (value == null) {
            throw new IllegalArgumentException("Missing property <" + key.name() + "> in <" + source + ">");
        }
        return value.trim();
    }

    private IllegalArgumentException invalid(Enum<?> key, String value, Exception cause) {
        return new IllegalArgumentException(
                "Invalid value <" + value + "> of property <" + key.name() + "> in <" + source + ">", cause);
    }

    private static int parseInt(String text, NumericFormat format) {
        String s = text.trim();
        boolean hexPrefix = s.startsWith("0x") || s.startsWith("0X");
        if (format == NumericFormat.HEXADECIMAL || hexPrefix) {
            String digits = hexPrefix ? s.substring(2) : s;
            if (digits.isEmpty() || digits.startsWith("-") || digits.startsWith("+")) {
                throw new NumberFormatException("Invalid hexadecimal <" + text + ">");
            }
            return Integer.parseUnsignedInt(digits, 16);
        }
        return Integer.parseInt(s);
    }

    private static List<String> splitList(String value) {
        String s = value.trim();
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        if (s.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> res = new ArrayList<>();
        for (String item : s.split("[,;\\s]+")) {
            if (!item.isEmpty()) {
                res.add(item);
            }
        }
        return res;
    }
}
