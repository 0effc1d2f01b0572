/*
 * Loads a calibration table of shorts from a text file, taking the leading run of digits on each
 * line, in file order, and exposes the result as a primitive array. All parsing happens once in
 * the constructor, and any failure surfaces there as a RuntimeException.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

public class DefaultCalibrationValuesShort {
    private final short [] data;

    public DefaultCalibrationValuesShort(File defaultValueFile) {
        List<Short> values = new ArrayList<>();

        // Matches digits only, so a line such as "12,x" yields 12 and a minus sign is never part
        // of the match.
        Pattern pattern = Pattern.compile("[0-9]*");

        try (final Scanner s = new Scanner(new BufferedReader(new FileReader(defaultValueFile)))) {
            // Ends at the first line with no match, or when no following line exists.
            while (true) {
                String nextData = s.findInLine(pattern);
                if (nextData != null) {
                    values.add(Short.parseShort(nextData));
                } else {
                    break;
                }
                if (s.hasNextLine()) {
                    // Discards the rest of the current line so the next findInLine starts on the
                    // following one.
                    s.nextLine();
                } else {
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (Throwable t) {
            // A value above 32767 makes parseShort throw, and that error is wrapped here too.
            throw new RuntimeException(t);
        }

        data = toPrimitiveArray(values, short[].class);
    }

    public short[] getData() {
        return data;
    }

    /**
     * Copies each boxed element into a new primitive array by reflection; Array.set unwraps a
     * Short into its short slot.
     */
    private static <P> P toPrimitiveArray(List<?> list, Class<P> arrayType) {
        if (!arrayType.isArray()) {
            throw new IllegalArgumentException(arrayType.toString());
        }
        final Class<?> primitiveType = arrayType.getComponentType();
        if (!primitiveType.isPrimitive()) {
            throw new IllegalArgumentException(primitiveType.toString());
        }
        final P array = arrayType.cast(Array.newInstance(primitiveType, list.size()));

        for (int i = 0; i < list.size(); i++) {
            Array.set(array, i, list.get(i));
        }

        return array;
    }
}
