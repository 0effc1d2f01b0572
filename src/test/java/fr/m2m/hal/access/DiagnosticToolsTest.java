/*
 * Runs two diagnostic mains with no arguments and checks their captured console text for expected
 * lines.
 */
package fr.m2m.hal.access;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.hal.access.TestFrames.Kind;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.platform.portable.generic.calibration.LinearizationTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The command-line diagnostics: frame layout and linearization. */
class DiagnosticToolsTest {

	/** What a main prints on the standard output. */
	private static String printed(Runnable main) {
		// System.out is swapped for a capturing stream and restored in finally, so a failing main
		// cannot leave output redirected for later tests; autoflush flushes on each println.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	void frameCharacterizerPrintsTheLayoutOfItsV12File() throws IOException {
		// GEK_APP_HOME is set by the build (target/gek-app-home)
		TestFrames.writeFile(Path.of(System.getenv("GEK_APP_HOME"), "DefaultRepository", "inspection files",
				"TFM+FMC.capture_acq", "data.bin"), Kind.V12, 2);
		// With no arguments, the characterizer is expected to read the data.bin written above, and
		// the sizes checked are the V12 layout: a 160-byte frame, 8 bytes of peak data, and 8
		// bytes of fields plus 4 INT16 samples for the signal. Path.of throws if GEK_APP_HOME is
		// unset.
		String text = printed(() -> FrameCharacterizer.main(new String[0]));
		assertTrue(text.contains("Frame version : 12"), text);
		assertTrue(text.contains("Frame size : 160"), text);
		assertTrue(text.contains("Peak Gate data size  8"), text);
		assertTrue(text.contains("Signal Gate data size (compression x1) 16"), text);
	}

	@Test
	void linearizationToolPrintsItsTable() {
		String text = printed(() -> LinearizationTool.main(new String[0]));
		// The table lines are matched as exact text, so spacing and number formatting must stay as
		// printed.
		assertTrue(text.contains("value = 4.5  Linearized: value = 23.0  + 0.0"), text);
		assertTrue(text.contains("value = 5.5  Linearized: value = 30.0  + 0.5"), text);
	}
}
