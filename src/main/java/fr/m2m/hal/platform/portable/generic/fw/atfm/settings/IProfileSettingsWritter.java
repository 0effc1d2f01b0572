/*
 * Declares one package-private method, set_profile, which takes scalar profile settings plus the
 * xValues, zValues and pValues arrays.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.settings;

interface IProfileSettingsWritter {
	void set_profile(int imageWidth,
					 int polynomRange,
					 double inverseStep,
					 double amplitudeThreshold,
					 double bypassDepth,
					 double[] xValues,
					 double[] zValues,
					 double[] pValues);
}
