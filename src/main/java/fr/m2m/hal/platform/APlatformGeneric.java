package fr.m2m.hal.platform;

import fr.m2m.hal.IPlatform;

import java.io.File;

/**
 * Base of the platforms: the HAL root and the temporary root (where the acquisition file is written).
 */
public abstract class APlatformGeneric implements IPlatform {

	private final File halRoot;
	private final File tmpRoot;

	protected APlatformGeneric(File halRoot, File tmpRoot) {
		this.halRoot = halRoot;
		this.tmpRoot = tmpRoot;
		// mkdirs creates the temporary root and any missing parents; its result is not checked
		// here.
		if (tmpRoot != null) {
			tmpRoot.mkdirs();
		}
	}

	public File getTmpRootFile() {
		return tmpRoot;
	}

	/** Usable bytes of the file system holding the temporary root (its nearest existing ancestor). */
	@Override
	public long getStorageFreeSpace() {
		File f = tmpRoot.getAbsoluteFile();
		// Walks up to the nearest existing ancestor, so a root not yet created still reports its
		// file system; 0 only when none exists.
		while (f != null && !f.exists()) {
			f = f.getParentFile();
		}
		return f == null ? 0L : f.getUsableSpace();
	}
}
