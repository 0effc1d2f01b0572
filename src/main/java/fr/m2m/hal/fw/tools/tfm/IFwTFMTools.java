package fr.m2m.hal.fw.tools.tfm;

import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Tools of a TFM firmware.
 */
public interface IFwTFMTools extends IHALFirmwareTools {

    /**
     * Compute the TFM area for a resolution factor.
     *
     * @param height           area height (mm).
     * @param width            area width (mm).
     * @param resolutionFactor resolution factor (one of the firmware's).
     * @return the area properties.
     */
    ITFMAreaProperties computeTFMAreaProperties(double height, double width, double resolutionFactor);

    /**
     * Compute the TFM area for an expected pixel step.
     *
     * @param height area height (mm).
     * @param width  area width (mm).
     * @param step   expected pixel step (mm).
     * @return the area properties.
     */
    ITFMAreaProperties computeTFMAreaOptimizedProperties(double height, double width, double step);

    /**
     * Convert CIVA TOF (doubles, grid after grid) into the firmware TOF layout.
     *
     * @param civaTof            CIVA TOF.
     * @param tofGridCountMax    count of TOF grids of the firmware buffer.
     * @param tofPerGridCountMax count of TOF per grid of the firmware buffer.
     * @param salvo              the salvo the TOF belong to.
     * @return the firmware TOF buffer.
     */
    ByteBuffer convertCivaTofToFWTof(ByteBuffer civaTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo);

    /**
     * Split the TFM digital gains.
     *
     * @param digitalGain1 first numeric gain on sum (dB).
     * @param digitalGain2 second numeric gain on sum (dB).
     * @param boostEnabled true if the salvo boost (emission decimation) is enabled.
     * @param isPCI        true in PCI mode.
     * @return the gains.
     */
    ITFMDigitalGains computeTFMDigitalGains(double digitalGain1, double digitalGain2, boolean boostEnabled, boolean isPCI);

    /**
     * Writes CIVA TOF, in the same layout as convertCivaTofToFWTof's input, to a CSV file.
     */
    void exportCivaTofToCSV(File csvFile, ByteBuffer civaTof, ISalvoTFM salvo);

    /**
     * Writes firmware TOF, laid out by the given grid count and per-grid count, to a CSV file.
     */
    void exportFwTofToCSV(File csvFile, ByteBuffer fwTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo);
}
