package fr.m2m.hal.platform;

/**
 * Ultrasound multiplexing of the phased-array channels, named
 * {@code MUX_<reception>x<emission>}. {@code MUX_AUTO} is resolved through
 * {@code HwIdentification} and has no channel counts.
 */
public enum EnumMuxUS {
	/**
	 * Both counts are 0, so resolve MUX_AUTO to a concrete value before reading them.
	 */
	MUX_AUTO(0, 0),
	MUX_64x64(64, 64),
	/**
	 * Example: MUX_16x64 receives on 16 PA channels at once and emits on 64.
	 */
	MUX_16x64(16, 64),
	MUX_32x128(32, 128),
	MUX_64x128(64, 128);

	private final int countOfPAChannelReceptionMax;
	private final int countOfPAChannelEmissionMax;

	EnumMuxUS(int countOfPAChannelReceptionMax, int countOfPAChannelEmissionMax) {
		this.countOfPAChannelReceptionMax = countOfPAChannelReceptionMax;
		this.countOfPAChannelEmissionMax = countOfPAChannelEmissionMax;
	}

	/** Count of PA channels that can receive at once. */
	public int getCountOfPAChannelReceptionMax() {
		return countOfPAChannelReceptionMax;
	}

	/** Count of PA channels that can emit at once. */
	public int getCountOfPAChannelEmissionMax() {
		return countOfPAChannelEmissionMax;
	}
}
