package fr.m2m.hal.access;

import fr.m2m.hal.access.frame.IFrameCharacteristics;

/**
 * Creates frame extractors for frames of one layout. Each extractor reuses its value objects, so each thread
 * takes its own.
 */
public class CaptureFrameExtractorFactory {

	private final IFrameCharacteristics frameCharacteristics;

	public CaptureFrameExtractorFactory(IFrameCharacteristics frameCharacteristics) {
		this.frameCharacteristics = frameCharacteristics;
	}

	/**
	 * Builds a new extractor on every call, because an extractor reuses its value objects and must
	 * not be shared.
	 */
	public IFrameExtractor create() {
		return new CaptureFrameExtractor(frameCharacteristics);
	}
}
