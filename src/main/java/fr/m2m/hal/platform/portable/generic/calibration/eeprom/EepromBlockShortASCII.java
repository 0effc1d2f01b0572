package fr.m2m.hal.platform.portable.generic.calibration.eeprom;

import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Utility to read an eeprom block, and interpret it as an array of short (16 bits)
 * The eeprom data must be in ASCII format.
 */
public class EepromBlockShortASCII extends AEepromBlock {

    private short[] data;

    public EepromBlockShortASCII(IDataProvider dataProvider, int eepromId,
                                 int blockAddress, int blockSize) {

        super(dataProvider, eepromId, blockAddress, blockSize);

    }

    @Override
    public boolean hasBeenRead() {
        return data != null && data.length > 0;
    }

    @Override
    public boolean read() {

        final ByteBuffer block = ByteBuffer.allocateDirect(getBlockSize());
        if (!getDataProvider().readEprom(getEepromId(), block, getBlockAddress(), block.capacity())) {
            block.clear();
            return false;
        }

        data = parseArray(block);
        block.clear();
        if (data.length == 0) {
            data = null;
            return false;
        } else {
            return true;
        }

    }

    private static short[] parseArray(final ByteBuffer bb) {
        bb.rewind();
        final byte data[] = new byte[bb.capacity()];
        bb.get(data);

        final String str = new String(data);

        final String strValues[] = str.split("\n");
        short values[] = new short[strValues.length];

        int i = 0;
        try {
            // Parsing stops on the first error; the values parsed so far are kept
            for (; i < values.length; i++) {
                values[i] = Short.parseShort(strValues[i]);
            }
        } catch (final NumberFormatException e) {
            // Nothing todo, 1st number error will be the end of parsing
        }

        // If needed, reduce array size before error
        if (i != values.length) {
            values = Arrays.copyOf(values, i);
        }

        return values;
    }


    @Override
    public short[] getData() {
        return data;
    }


}
