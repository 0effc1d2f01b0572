package fr.m2m.hal.platform.portable.generic.calibration.eeprom;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.zip.CRC32;

/**
 * Utility to read an eeprom block, and interpret it as an array of short (16 bits)
 */
public class EepromBlockShortRaw extends AEepromBlock {

    private short[] data;

    public EepromBlockShortRaw(IDataProvider dataProvider, int eepromId,
                               int blockAddress, int blockSize) {

        super(dataProvider, eepromId, blockAddress, blockSize);

    }

    @Override
    public boolean hasBeenRead() {
        return data != null && data.length > 0;
    }

    @Override
    public boolean read() {

        final short EMPTY_VALUE = (short) 0xFFFF;

        final ByteBuffer block = ByteBuffer.allocateDirect(getBlockSize());
        block.order(ByteOrder.nativeOrder());
        if (!getDataProvider().readEprom(getEepromId(), block, getBlockAddress(), block.capacity())) {
            return false;
        }

        final ShortBuffer shortBuffer = block.asShortBuffer();
        final short[] data = new short[block.capacity() / 2];
        shortBuffer.get(data);

        int dataSize = 0;
        int idx;
        // Retrieve crc and compare with our own computation
        for (idx = 0; idx < data.length && data[idx] != EMPTY_VALUE; idx++);
        if(idx >= data.length) {
            // No empty space found: crc is the last 32-bit integer of the block
            dataSize = (data.length * 2 - 4);
        }else {
            // Empty space found : crc is the 32-bit integer just before the space
            dataSize = (idx*2 - 4);
        }
        if (dataSize <= 0)
            return false;
        block.rewind();

        // Get crc in table ...
        int crc32 = block.getInt(dataSize);        
        block.limit(dataSize);
        // ... and you compute crc yourself
        final CRC32 crcTool = new CRC32();
        crcTool.update(block);
        final int crc32Computed = (int) crcTool.getValue();

        block.clear();

        if(crc32 != crc32Computed) {
            LogSettings.printLn(String.format("[EEPROM] Id=%d at adr=0x%08X is corrupted !",
                    getEepromId(), getBlockAddress()));
            LogSettings.printLn(String.format("[EEPROM] dataSize=%d (+crc); Crc read==0x%08X; Crc expected==0x%08X",
                    dataSize, crc32, crc32Computed));
            return false;
        }else {
            LogSettings.printLn(String.format("[EEPROM] Id=%d at adr=0x%08X is loaded (CRC=0x%08X)",
                    getEepromId(), getBlockAddress(), crc32));
        }
        
        
        /// Fill end of table with last value, do not keep 0xFFFF
        final short lastValue = data[dataSize / 2 - 1];
        for (int i = dataSize / 2; i < data.length; i++) {
            data[i] = lastValue;
        }

        this.data = data;
        return true;
    }

    @Override
    public short[] getData() {
        return data;
    }

}
