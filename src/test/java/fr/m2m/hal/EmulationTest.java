/*
 * Checks the process life cycle of the emulated platforms. Creating the platform starts
 * Emulator.exe, opening firmware adds FrameBuilder.exe, closing firmware ends it, and closing the
 * platform leaves no process. Processes are counted from the command lines of this JVM's child
 * processes, polled because they end asynchronously. The options passed to FrameBuilder.exe are
 * read back from the log named by HAL_EMU_ARGS_LOG, keeping only lines that carry this JVM's pid.
 * One test calls the private launchProcessWithSynchro by reflection to check that a missing
 * handshake ends in a timeout.
 */
package fr.m2m.hal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGeneric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Emulation on the stand-ins {@code stubs/emulator/Emulator.exe} and {@code FrameBuilder.exe}, found
 * through the PATH and {@code GEK_ARCH} that the build sets; they log their arguments to {@code HAL_EMU_ARGS_LOG}.
 */
class EmulationTest {

	/**
	 * Log lines from other JVMs writing to the same log are told apart by this pid.
	 */
	private static final long PID = ProcessHandle.current().pid();

	@TempDir
	Path tmp;

	private IPlatform create(EnumPlatform platform) {
		return HalTestSupport.createPlatform(platform, tmp);
	}

	/** Stand-ins still running that this JVM started: its own children only, so a fork of a stand-in's shell is not seen. */
	private static List<String> running() {
		// A child whose command line is unknown maps to an empty string, which never matches. The
		// pattern needs a space after .exe, so only command lines with arguments are counted.
		return ProcessHandle.current().children().map(h -> h.info().commandLine().orElse(""))
				.filter(c -> c.matches(".*(Emulator|FrameBuilder)\\.exe .*")).collect(Collectors.toList());
	}

	/** Waits (a stopped process ends asynchronously) until {@code count} stand-ins of this JVM run. */
	private static void assertRunning(int count, String what) throws Exception {
		// Polls every 20 ms for up to 3000 ms; the failure message lists the command lines still
		// running.
		long deadline = System.currentTimeMillis() + 3000;
		while (running().size() != count && System.currentTimeMillis() < deadline) Thread.sleep(20);
		assertEquals(count, running().size(), what + ": " + running());
	}

	/** Lines the stand-ins of this JVM logged, each {@code <program> <pid> <event> [options]}. */
	private static List<String> logged(String program) throws Exception {
		// HAL_EMU_ARGS_LOG must be set, since Path.of throws NullPointerException on null.
		Path log = Path.of(System.getenv("HAL_EMU_ARGS_LOG"));
		// The trailing space in the prefix keeps pid 12 from matching lines of pid 123.
		return Files.readAllLines(log).stream().filter(l -> l.startsWith(program + " " + PID + " ")).collect(Collectors.toList());
	}

	private static String options(String line) {
		// Splitting with a limit of 4 keeps the options with their spaces. For example,
		// "FrameBuilder.exe 42 open -log=error -signal=frozen" gives "-log=error -signal=frozen",
		// and a line with three fields gives "".
		String[] t = line.split(" ", 4);
		return t.length < 4 ? "" : t[3];
	}

	@Test
	void emulatedPlatformsAcquireStandard() throws Exception {
		for (EnumPlatform p : List.of(EnumPlatform.GEKKO_EMU, EnumPlatform.MANTIS_EMU, EnumPlatform.SALAMANDER_EMU)) {
			IPlatform platform = create(p);
			try {
				assertEquals(p, platform.getPlatform());
				assertRunning(1, "Emulator.exe started");
				platform.selectFirmware(EnumFirmwareCategory.STANDARD);
				platform.openFirmware();
				assertRunning(2, "FrameBuilder.exe started");
				platform.getSettingsGenerator().configure(HalTestSupport.standardSettings());
				IAcquisitionEngine engine = platform.getAcquisitionEngine();
				engine.start(EAcquisitionMode.VISUALIZATION);
				List<Integer> ids = new ArrayList<>();
				long deadline = System.currentTimeMillis() + HalTestSupport.TIMEOUT_MS;
				// A frame is counted only when its id is larger than the last one kept, so
				// re-locking the same frame does not count; three increasing ids must come within
				// TIMEOUT_MS.
				while (ids.size() < 3 && System.currentTimeMillis() < deadline) {
					IFrame frame = HalTestSupport.lockVisualization(engine);
					assertNotNull(frame, p + ": no frame");
					int id = engine.getVisualizationLockedFrameId();
					long size = engine.getVisualizationLockedFrameInfo().getFrameSize(id);
					int capacity = frame.getBuffer().capacity();
					engine.unlockVisualizationData();
					// The size is read and the buffer unlocked before asserting, so a failure does
					// not leave the frame locked.
					assertTrue(size > 0 && size <= capacity, p + ": frame size " + size + ", buffer " + capacity);
					if (ids.isEmpty() || id > ids.get(ids.size() - 1)) ids.add(id);
				}
				assertEquals(3, ids.size(), p + ": frames " + ids);
				engine.stop();
				platform.closeFirmware();
				// Closing the firmware ends only FrameBuilder.exe; Emulator.exe stays until the
				// platform is closed.
				assertRunning(1, "FrameBuilder.exe stopped");
				platform.unselectFirmware();
			} finally {
				HalTestSupport.closeQuietly(platform);
			}
			assertRunning(0, "none left");
		}
	}

	@Test
	void signalOptionsReachFrameBuilder() throws Exception {
		IPlatform platform = create(EnumPlatform.GEKKO_EMU);
		try {
			// The log accumulates across runs, so only lines written after this count are
			// compared.
			int before = logged("FrameBuilder.exe").size();
			platform.selectFirmware(EnumFirmwareCategory.ATFM);
			platform.openFirmware();
			platform.closeFirmware();
			platform.unselectFirmware();
			// The first open (ATFM, without the property) logs -signal=compatibility; the second
			// (STANDARD, with hal.emu.signal.frozen set) logs -signal=frozen, one line per open.
			System.setProperty("hal.emu.signal.frozen", "true");
			try {
				platform.selectFirmware(EnumFirmwareCategory.STANDARD);
				platform.openFirmware();
				platform.closeFirmware();
				platform.unselectFirmware();
			} finally {
				// Cleared in finally so the property cannot reach later tests in the same JVM.
				System.clearProperty("hal.emu.signal.frozen");
			}
			List<String> lines = logged("FrameBuilder.exe");
			assertEquals(before + 2, lines.size());
			assertEquals("-log=error -signal=compatibility", options(lines.get(before)));
			assertEquals("-log=error -signal=frozen", options(lines.get(before + 1)));
		} finally {
			HalTestSupport.closeQuietly(platform);
		}
		assertRunning(0, "none left");
	}

	@Test
	void noHandshakeTimesOut() throws Exception {
		IPlatform platform = create(EnumPlatform.GEKKO_EMU);
		try {
			// The private method takes a String, a String array, a String and an int, looked up by
			// exactly these types.
			Method launch = PlatformGekkoGeneric.class.getDeclaredMethod("launchProcessWithSynchro", String.class, String[].class,
					String.class, int.class);
			launch.setAccessible(true);
			long t0 = System.currentTimeMillis();
			InvocationTargetException e = assertThrows(InvocationTargetException.class,
					() -> launch.invoke(platform, "true", null, "NOHANDSHAKE", 300));
			assertTrue(e.getCause() instanceof HALInternalException, e.getCause().toString());
			assertTrue(e.getCause().getMessage().contains("timeout"), e.getCause().getMessage());
			// The failure comes only after at least the 300 ms given as the last argument.
			assertTrue(System.currentTimeMillis() - t0 >= 300);
		} finally {
			HalTestSupport.closeQuietly(platform);
		}
		assertRunning(0, "none left");
	}
}
