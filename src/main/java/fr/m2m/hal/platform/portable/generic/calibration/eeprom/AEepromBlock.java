package fr.m2m.hal.platform.portable.generic.calibration.eeprom;

import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

/**
 * Eeprom block entity
 */
public abstract class AEepromBlock implements IEepromData {

    public static final int DEFAULT_BLOCK_SIZE = 256;

    private final IDataProvider dataProvider;
    private final int eepromId;
    private final int blockAddress;
    private final int blockSize;

    /**
     * Construct an utility for eeprom block reading
     */
    protected AEepromBlock(IDataProvider dataProvider, int eepromId,
                           int blockAddress, int blockSize) {

        this.dataProvider = dataProvider;
        this.eepromId = eepromId;
        this.blockAddress = blockAddress;
        this.blockSize = blockSize;

    }

    /**
     * Get the data provider used to read the eeprom
     */
    protected IDataProvider getDataProvider() {
        return dataProvider;
    }

    /**
     * Get eeprom identifier
     */
    protected int getEepromId() {
        return eepromId;
    }

    /**
     * Get block address
     */
    protected int getBlockAddress() {
        return blockAddress;
    }

    /**
     * Get block size
     */
    protected int getBlockSize() {
        return blockSize;
    }
}
