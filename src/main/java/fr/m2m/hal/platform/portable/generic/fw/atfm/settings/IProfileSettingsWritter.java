package fr.m2m.hal.platform.portable.generic.fw.atfm.settings;

interface IProfileSettingsWritter {
	void set_profile(int profileIndex,
					 int numTimeslot,
					 double time,
					 double amplitude,
					 double frequency,
					 double[] xValues,
					 double[] zValues,
					 double[] pValues);
}
