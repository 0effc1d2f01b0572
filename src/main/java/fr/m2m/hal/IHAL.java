package fr.m2m.hal;

import java.io.File;
import java.util.Set;

/**
 * Types shared by the HAL services.
 */
public interface IHAL {

	/** One source of a merge: a data file and the ids of the frames to take from it. */
	interface IMergeInput {
		File getFile();

		Set<Integer> getFrameList();
	}

	/** Where the frames of each source landed in the merged file (frame ids are renumbered). */
	interface IMergeResult {
		/**
		 * Id in the merged file of the first frame taken from srcFile, after renumbering.
		 */
		int getFirstFrameId(File srcFile);

		int getLastFrameId(File srcFile);

		boolean isMergeOk();
	}
}
