/*
 * Sizes the TOF grid and pixel area of a TFM acquisition, and converts TOF tables grid by grid
 * from a packed double buffer into fixed-size short slots of a firmware buffer. Area sizing picks
 * a TOF count per axis, either from a target TOF total or from a pixel step, and gets pixel counts
 * from the inherited getCountOfPixel. Both conversions set the start of a grid in both buffers and
 * leave the per-value work to the inherited putFwTof. Each emission grid or reception channel is
 * written only once. The CSV export reads such a firmware buffer back as shorts.
 */
package fr.m2m.hal.platform.portable.mantis.fw.tfm.tools;

import fr.cea.impact.core.utils.SecondDegreResolver;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.AGekkoGenericFwTFMTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.TFMAreaProperties;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.ShortBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Mantis-specific TFM tools.
 */
public class MantisFwTFMTools extends AGekkoGenericFwTFMTools {
	public MantisFwTFMTools(IGekkoFwTFMProperties fwProperties, IPlatformTools tools) {
		super(fwProperties, tools);
	}

	@Override
	public ITFMAreaProperties computeTFMAreaProperties(double height, double width, double resolutionFactor) {
		int tofCountMax = getFwProperties().getTFMTofCountMax();
		// Target total of TOF points is the resolution factor times 1024, rounded and then capped
		// at the firmware maximum; for example, 0.5 gives 512.
		int expectedTofCount = (int) Math.round(resolutionFactor * 1024);
		if (expectedTofCount > tofCountMax) {
			expectedTofCount = tofCountMax;
		}

		// Solves x² + (w/h − 1)x − (w/h)·N = 0 for the X TOF count, where N is the target total.
		// For a square area (w/h = 1) this becomes x² = N, so N = 1024 gives x = 32.
		SecondDegreResolver sdr = new SecondDegreResolver(1.0, width / height - 1.0,
				-width / height * expectedTofCount);
		int tofX;
		if (sdr.getCountOfRealSolution() == 1) {
			tofX = (int) sdr.getX1();
		} else if (sdr.getCountOfRealSolution() == 2) {
			// With two roots the larger one is kept and truncated toward zero; any other count of
			// real solutions throws.
			tofX = (int) (sdr.getX1() > sdr.getX2() ? sdr.getX1() : sdr.getX2());
		} else {
			throw new HALInternalException("Can not find count of TOF X !");
		}

		// Integer division keeps tofX·tofZ at or below the target; the square example gives 1024 /
		// 32 = 32. tofX must be nonzero here.
		int tofZ = expectedTofCount / tofX;
		int pixelX = getCountOfPixel(tofX);
		int pixelZ = getCountOfPixel(tofZ);

		return new TFMAreaProperties(tofX, tofZ, pixelX, pixelZ, getFwProperties().getTFMTofCountMax());
	}

	@Override
	public ITFMAreaProperties computeTFMAreaOptimizedProperties(double height, double width, double step) {
		int tfmPixelCountMin = computeTFMPixelCountMin();

		// Pixels needed per axis at the requested step, rounded up: a width of 10 at step 0.1
		// gives 100.
		int pixelXCountExpected = (int) Math.ceil(width / step);
		int pixelZCountExpected = (int) Math.ceil(height / step);

		// One TOF point per 8 pixels plus a closing one: 100 pixels give ceil(99 / 8) + 1 = 14 TOF
		// points.
		int tofXCount = (int) (Math.ceil(((double) (pixelXCountExpected - 1)) / 8.0) + 1);
		int tofZCount = (int) (Math.ceil(((double) (pixelZCountExpected - 1)) / 8.0) + 1);

		int pixelXCount = getCountOfPixel(tofXCount);
		int pixelZCount = getCountOfPixel(tofZCount);

		ITFMAreaProperties area =
				new TFMAreaProperties(tofXCount, tofZCount, pixelXCount, pixelZCount, getFwProperties().getTFMTofCountMax());

		// When the area falls below the firmware minimum pixel count, the counts are recomputed
		// from a minimum-size area instead of from the step.
		if (area.getPixelX() * area.getPixelZ() < tfmPixelCountMin) {
			double pixelXMin = computeTofXMax(height, width, tfmPixelCountMin);
			// Z takes what is left of the minimum once X is fixed, so pixelXMin · pixelZMin equals
			// tfmPixelCountMin.
			double pixelZMin = ((double) tfmPixelCountMin) / pixelXMin;

			// Adding 1.5 before truncating rounds (p − 1) / 8 to the nearest integer and then adds
			// one, where the step path above uses a ceiling: 100 pixels give 12.375 + 1.5 → 13.
			tofXCount = (int) (((pixelXMin - 1.0) / 8.0) + 1.5);
			tofZCount = (int) (((pixelZMin - 1.0) / 8.0) + 1.5);

			area = computeTFMAreaPropertiesInternal(tofXCount, tofZCount, getFwProperties().getTFMTofCountMax());
		}

		return area;
	}

	@Override
	protected void convertCivaTofToFWTofE(ShortBuffer fwShortTof, DoubleBuffer civaDoubleTof, int tofPerGridCountMax, ISalvoTFM salvo) {
		// Firmware grid slots must hold an even number of TOF values; otherwise this throws before
		// anything is written.
		if (tofPerGridCountMax % 2 != 0) {
			throw new HALInternalException("Invalid TOF count max (must be %2)");
		}

		double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();
		int tofXCount = salvo.getTofXCount();
		// The salvo's Y TOF count is used as the Z count.
		int tofZCount = salvo.getTofYCount();
		int tofPerGridCount = tofXCount * tofZCount;
		ITimeslotTFM timeslot;
		Set<Integer> processedGridIndices = new HashSet<>();
		int timeslotCount = salvo.getTimeslotCount();
		for (int timeslotIndex = 0; timeslotIndex < timeslotCount; timeslotIndex++) {
			timeslot = salvo.getTimeslot(timeslotIndex);

			// Only process the first occurrence of each emission grid
			int gridIndex = timeslot.getEmissionTofGridIndex();
			if (!processedGridIndices.contains(gridIndex)) {
				// Firmware slots are tofPerGridCountMax apart while source grids are packed at
				// tofX·tofZ each, so grid 2 starts at 2·max in the firmware buffer and at
				// 2·tofX·tofZ in the source.
				fwShortTof.position(timeslot.getEmissionTofGridIndex() * tofPerGridCountMax);
				civaDoubleTof.position(timeslot.getEmissionTofGridIndex() * tofPerGridCount);

				// putFwTof reads the grid from these positions; both positions are set before
				// every call, so grids can be visited in any order.
				putFwTof(samplingFrequency, fwShortTof, civaDoubleTof, tofPerGridCount);

				processedGridIndices.add(gridIndex);
			}
		}
	}

	@Override
	protected void convertCivaTofToFWTofR(ShortBuffer fwShortTof, DoubleBuffer civaDoubleTof, int tofPerGridCountMax, ISalvoTFM salvo) {
		if (tofPerGridCountMax % 2 != 0) {
			throw new HALInternalException("Invalid TOF count max (must be %2)");
		}

		double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();
		int tofXCount = salvo.getTofXCount();
		int tofZCount = salvo.getTofYCount();
		int tofPerGridCount = tofXCount * tofZCount;
		ITimeslotTFM timeslot;
		Set<Integer> processedChannels = new HashSet<>();
		for (int timeslotIndex = 0; timeslotIndex < salvo.getTimeslotCount(); timeslotIndex++) {
			timeslot = salvo.getTimeslot(timeslotIndex);

			// Reception
			for (int channel : timeslot.getReceptionActiveChannels()) {
				// Only process the first occurrence of each reception channel
				if (!processedChannels.contains(channel)) {
					// The firmware slot follows the transducer's channel mapping, while the
					// timeslot picks the source grid. A channel already seen in an earlier
					// timeslot keeps that timeslot's grid and delay.
					fwShortTof.position(salvo.getTransducerReception().getChannelMapping(channel) * tofPerGridCountMax);
					civaDoubleTof.position(timeslot.getReceptionTofGridIndex(channel) * tofPerGridCount);

					// Unlike emission, each reception grid is converted with the channel's
					// reception delay for this timeslot.
					putFwTof(samplingFrequency, fwShortTof, civaDoubleTof, tofPerGridCount, timeslot.getReceptionDelay(channel));

					processedChannels.add(channel);
				}
			}
		}
	}

	@Override
	public void exportFwTofToCSV(File csvFile, ByteBuffer fwTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo) {
		try (FileWriter fw = new FileWriter(csvFile)) {
			int tofXCount = salvo.getTofXCount();

			// Rewinds the caller's buffer and switches it to native byte order, which changes its
			// state; the short view then starts at byte 0.
			fwTof.rewind();
			fwTof.order(ByteOrder.nativeOrder());
			ShortBuffer sbuff = fwTof.asShortBuffer();

			int x, iElt;
			// Reads tofGridCountMax × tofPerGridCountMax shorts in order, one block per grid under
			// a header line. This includes each slot's values beyond tofX·tofZ.
			for (iElt = 0; iElt < tofGridCountMax; iElt++) {
				fw.write("Channel #:;" + iElt + "\n");
				x = 0;
				for (int iTof = 0; iTof < tofPerGridCountMax; iTof++) {
					int val = sbuff.get();
					// The short is sign-extended to int before bit 31 is cleared, so a stored −1
					// is written as 2147483647 and non-negative values are unchanged.
					val &= 0x7FFFFFFF; // Removing sign bit

					fw.write(String.valueOf(val) + ";");
					x++;
					// Ends the CSV row every tofXCount values, so each row holds one X row of the
					// grid.
					if (x >= tofXCount) {
						x = 0;
						fw.write("\n");
					}
				}

				fw.write("\n");
			}
		} catch (IOException e) {
			// Write failures surface as an unchecked exception wrapping the IOException.
			throw new RuntimeException(e);
		}
	}
}
