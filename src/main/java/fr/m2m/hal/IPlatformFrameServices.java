package fr.m2m.hal;

import fr.m2m.hal.access.IFrameAccess;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Services on recorded data files, available without an instrument (review).
 */
public interface IPlatformFrameServices {

	/** Opens a recorded data file; the caller closes it. */
	IFrameAccess openDataFile(File dataFile) throws IOException;

	/** Writes the chosen frames of each source, in order, to dstDataFile, renumbering frame ids. */
	IHAL.IMergeResult mergeDataFiles(File dstDataFile, Iterable<IHAL.IMergeInput> mergeInput) throws IOException;

	/** Rewrites dataFile keeping only the frames whose id is in frameIds. */
	boolean generateNewDataFiles(File dataFile, Set<Integer> frameIds) throws IOException;
}
