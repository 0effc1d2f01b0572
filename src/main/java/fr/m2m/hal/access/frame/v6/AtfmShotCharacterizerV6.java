/*
 * Parses one ATFM shot, which carries a profile grid, a profile curve and a specimen grid in that
 * order, and exposes their positions through IAtfmShotCharacteristics. characterizeShot walks the
 * buffer once with a local cursor, reading signed 16-bit counts. From these it derives each
 * section's length and its offset from the shot's first byte. Two checks guard the layout: the
 * type word must be 2, and the curve length must equal the profile column count. The extract
 * methods read values from buffers that start at the recorded sections, while gain, echoes and
 * statistics throw UnsupportedOperationException.
 */
package fr.m2m.hal.access.frame.v6;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IAtfmShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IFmcShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IGateShotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.ITfmShotCharacteristics;

import java.nio.ByteBuffer;

/**
 * Implementation by HV 06.xx of {@link IAtfmShotCharacteristics}.
 */
public class AtfmShotCharacterizerV6 extends ACharacterizer implements IAtfmShotCharacteristics {

	/**
	 * Widths of a header word, a grid pixel and a curve point; every offset below is a sum of
	 * these.
	 */
	private static final int SHORT_SIZE = 2;
	private static final int INT_SIZE = 4;
	private static final int FLOAT_SIZE = 4;

	/**
	 * Analyze the shot buffer and compute its characteristics.
	 * @param shot buffer view begining at the first byte of the shot.
	 * @return {@link IAtfmShotCharacteristics} computed.
	 */
	public static IAtfmShotCharacteristics characterizeShot(ByteBuffer shot) {
		AtfmShotCharacterizerV6 characterizer = new AtfmShotCharacterizerV6();

		// Reads use absolute indexes, so the buffer's position never moves; begin anchors every
		// stored offset to the shot's first byte.
		int position = shot.position();
		int begin = position;

		characterizer.shotIndex = shot.getShort(position); position += SHORT_SIZE;
		characterizer.sampleCount = shot.getShort(position); position += SHORT_SIZE;
		int type = shot.getShort(position); position += SHORT_SIZE;
		// Only type 2 is accepted; any other value raises IllegalStateException before any section
		// is located.
		if (type != 0x02) {
			throw new IllegalStateException();
		}
		characterizer.profileColumnCount = shot.getShort(position); position += SHORT_SIZE;
		characterizer.profileRowCount = shot.getShort(position); position += SHORT_SIZE;
        // The profile grid follows the five header words, so its offset is always 10. For example,
        // 8 columns by 4 rows of 4-byte pixels take 128 bytes, ending at offset 138.
        characterizer.profilePixelDataAddress = (position - begin);
        characterizer.profilePixelDataSize = characterizer.profileColumnCount * characterizer.profileRowCount * INT_SIZE;
        position += characterizer.profilePixelDataSize;

        int profileCurveSize = shot.getShort(position); position += SHORT_SIZE;
        // The curve holds one depth per profile column; a mismatch raises IllegalArgumentException
        // before any later offset is computed.
        if (profileCurveSize != characterizer.profileColumnCount) {
            throw new IllegalArgumentException();
        }
        shot.getFloat(position); position += FLOAT_SIZE;    // value is read but not stored.
        // After the count word and the skipped float, the curve starts 6 bytes past the profile
        // grid: 144 in the running example, where 8 floats take 32 bytes up to 176.
        characterizer.profileCurveDataAddress = (position - begin);
        characterizer.profileCurveDataSize = profileCurveSize * FLOAT_SIZE;
        position += characterizer.profileCurveDataSize;

		// The specimen counts and grid follow the curve directly; in the example the counts sit at
		// 176 and 178 and the grid at 180.
		characterizer.specimenColumnCount = shot.getShort(position); position += SHORT_SIZE;
		characterizer.specimenRowCount = shot.getShort(position); position += SHORT_SIZE;
		characterizer.specimenPixelDataAddress = (position - begin);
		characterizer.specimenPixelDataSize = characterizer.specimenColumnCount * characterizer.specimenRowCount * INT_SIZE;
		position += characterizer.specimenPixelDataSize;

		// Total length of all sections: a 16 by 10 specimen grid adds 640 bytes, giving 820 in the
		// example.
		characterizer.shotSize = (position - begin);

		return characterizer;
	}

	/**
	 * Private so that only characterizeShot builds instances.
	 */
	private AtfmShotCharacterizerV6() {
	}

	/**
	 * Filled only by characterizeShot; the addresses below are relative to the shot's first byte
	 * and the sizes are in bytes.
	 */
	private int shotIndex;
	private int shotSize;

    private int profileColumnCount;
	private int profileRowCount;
	private int profilePixelDataAddress;
	private int profilePixelDataSize;
    private int profileCurveDataAddress;
    private int profileCurveDataSize;

	private int specimenColumnCount;
    private int specimenRowCount;
    private int specimenPixelDataAddress;
    private int specimenPixelDataSize;
    private int sampleCount;

    @Override
    public int getShotIndex() {
        return shotIndex;
    }

    @Override
    public int getShotSize() {
        return shotSize;
    }

    @Override
    public boolean hasGainInfo() {
        return false;
    }

    @Override
    public int getGainDataAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getGainDataSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EnumShotType getShotType() {
        return EnumShotType.ATFM;
    }

    @Override
	public IGateShotCharacteristics getGateShotCharacteristics() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ITfmShotCharacteristics getTfmShotCharacteristics() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IAtfmShotCharacteristics getAtfmShotCharcteristics() {
		// This object is already the ATFM view, so it returns itself, while the other typed views
		// throw.
		return this;
	}

	@Override
	public IFmcShotCharacteristics getFmcShotCharacteristics() {
		throw new UnsupportedOperationException();
	}

    @Override
    public boolean hasProfilePixelData() {
        return true;
    }

    @Override
    public int getProfileColumnCount() {
        return profileColumnCount;
    }

    @Override
    public int getProfileRowCount() {
        return profileRowCount;
    }

    @Override
    public int getProfilePixelDataAddress() {
        return profilePixelDataAddress;
    }

    @Override
    public int getProfilePixelDataSize() {
        return profilePixelDataSize;
    }

    @Override
    public boolean hasProfileCurve() {
        return true;
    }

    @Override
    public int getProfileCurveDataAddress() {
        return profileCurveDataAddress;
    }

    @Override
    public int getProfileCurveDataSize() {
        return profileCurveDataSize;
    }

    @Override
    public boolean hasSpecimenPixelData() {
        return true;
    }

    @Override
    public int getSpecimenColumnCount() {
        return specimenColumnCount;
    }

    @Override
    public int getSpecimenRowCount() {
        return specimenRowCount;
    }

    @Override
    public int getSpecimenPixelDataAddress() {
        return specimenPixelDataAddress;
    }

    @Override
    public int getSpecimenPixelDataSize() {
        return specimenPixelDataSize;
    }

	@Override
	public boolean hasSpecimenHEcho() {
		return false;
	}

	@Override
	public int getHEchoDataAddress() {
        throw new UnsupportedOperationException();
	}

	@Override
	public int getHEchoDataSize() {
        throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasSpecimenVEcho() {
		return false;
	}

	@Override
	public int getVEchoDataAddress() {
        throw new UnsupportedOperationException();
	}

	@Override
	public int getVEchoDataSize() {
        throw new UnsupportedOperationException();
	}

	@Override
	public int getSampleCount() {
		return sampleCount;
	}

	@Override
	public boolean hasChannelSaturationData() {
		return false;
	}

	@Override
	public int getChannelSaturationDataAddress() {
        throw new UnsupportedOperationException();
	}

	@Override
	public int getChannelSaturationDataSize() {
        throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasSampleSaturationData() {
		return false;
	}

	@Override
	public int getSampleSaturationDataAddress() {
        throw new UnsupportedOperationException();
	}

	@Override
	public int getSampleSaturationDataSize() {
        throw new UnsupportedOperationException();
	}

    @Override
    public boolean hasShotStatistics() {
        return false;
    }

    @Override
    public int getShotStatisticsDataAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getShotStatisticsDataSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractGainAna(ByteBuffer gainData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractGainNum1(ByteBuffer gainData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractGainNum2(ByteBuffer gainData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractProfilePixelValue(ByteBuffer profilePixelData, int columnIndex, int rowIndex) {
        // Row-major lookup in the profile grid: with 8 columns, column 5 of row 3 is read at (3 *
        // 8 + 5) * 4 = 116. The index counts from the buffer's index 0, so the buffer must start
        // at the profile grid.
        return profilePixelData.getInt((rowIndex * profileColumnCount + columnIndex) * INT_SIZE);
    }

    @Override
    public float extractProfileCurveDepth(ByteBuffer profileCurveData, int columnIndex) {
        // One float per column, so column 5 is at byte 20 of a buffer that starts at the curve
        // data.
        return profileCurveData.getFloat(columnIndex * FLOAT_SIZE);
    }

    @Override
    public float extractSpecimenPixelValue(ByteBuffer specimenPixelData, int columnIndex, int rowIndex) {
        // Same row-major scheme as the profile grid, but strided by the specimen column count,
        // which can differ from the profile's.
        return specimenPixelData.getInt((rowIndex * specimenColumnCount + columnIndex) * INT_SIZE);
    }

    @Override
    public float extractSpecimenHEchoValue(ByteBuffer hEchoData, int columnIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int extractSpecimenHEchoRowIndex(ByteBuffer hEchoData, int columnIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractSpecimenVEchoValue(ByteBuffer vEchoData, int rowIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int extractSpecimenVEchoColumnIndex(ByteBuffer vEchoData, int rowIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float extractShotDuration(ByteBuffer shotStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean extractShotHVStatus(ByteBuffer shotStatisticsBuffer) {
        throw new UnsupportedOperationException();
    }
}
