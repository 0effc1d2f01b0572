package fr.m2m.hal.platform.portable.generic.calibration;

import fr.cea.impact.core.LogSettings;

/**
 * The Class LinearizationTool.
 */
public class LinearizationTool
{

	/**
	 * @param args arguments
	 */
	public static void main(final String[] args)
	{
		// Demo with step 1 and precision 1. 2.5 interpolates between 8 and 10 to 9.0, and 5.5 lies
		// past the last pair, giving 30 with overflow 0.5.
		final short[] calibrationTable = new short[]{3, 4, 8, 10, 15, 30};
		final LinearizationTool lt = new LinearizationTool(calibrationTable, 1.0, 1.0);
		double[] cacheResult = null;

		for (double value = 0; value < 6; value += 0.5)
		{
			cacheResult = lt.getValueLinearized(value, cacheResult);
			LogSettings.printLn("value = " + value + "  Linearized: value = " + cacheResult[0] + "  + " + cacheResult[1]);
		}
	}

	/** The table step. */
	private final double tableStep;

	/** The precision (scaling factor of the table values). */
	private final double precision;

	/** The calibration table. */
	private final short calibrationTable[];

	/**
	 * Instantiates a new linearization tool.
	 *
	 * @param calibrationTable the calibration table
	 * @param tableStep        the table step
	 * @param precision        the precision
	 */
	public LinearizationTool(final short[] calibrationTable, final double tableStep, final double precision)
	{
		super();
		this.precision = precision;
		this.tableStep = tableStep;
		this.calibrationTable = calibrationTable;
	}

	public short[] getCalibrationTable()
	{
		return this.calibrationTable;
	}

	/**
	 * Gets the value linearized.
	 *
	 * @param value       the value
	 * @param cacheResult the array to reuse for the result, may be null
	 * @return the value linearized and the overflow part
	 */
	public double[] getValueLinearized(final double value, double[] cacheResult)
	{

		int idxMin, idxMax;
		// The cast truncates toward zero, so for a non-negative value idxMin and idxMax bracket
		// it.
		idxMin = (int) (value / this.tableStep);
		idxMax = idxMin + 1;

		// Optimization to reuse always existing array
		if (cacheResult == null)
		{
			// The caller's array is filled and returned, so it needs at least two elements.
			cacheResult = new double[2];
		}




		final double min = idxMin * this.tableStep;
		final double max = idxMax * this.tableStep;


		// Overflow case: the value is beyond the table, so the last table value is used.
		if ((idxMin >= this.calibrationTable.length) || (idxMax >= this.calibrationTable.length))
		{
			// This branch is also taken when value reaches the last entry exactly, where overflow
			// is 0. The table must not be empty.
			cacheResult[0] = this.calibrationTable[this.calibrationTable.length - 1] / this.precision;

			// Keep the part of the value beyond the table
			cacheResult[1] = value - this.tableStep * (this.calibrationTable.length - 1);
		}
		else
		{
			final double minCor = this.calibrationTable[idxMin] / this.precision;
			final double maxCor = this.calibrationTable[idxMax] / this.precision;

			// Linear interpolation between the two neighbouring entries. With the demo table, 4.5
			// gives 15 + 0.5 * 15 = 22.5.
			final double valueCor = ((value - min) / (max - min)) * (maxCor - minCor) + minCor;

			// Force the resolution so we have the exact same number of digit , avoid dead region
			final double valueCorP = Math.round(valueCor * this.precision) / this.precision;

			cacheResult[0] = valueCorP;

			cacheResult[1] = 0; // NO overflow if value did not overflowed.
		}
		return cacheResult;
	}
}
