/*
 * Exercises the HAL platform API with STANDARD firmware on GEKKO, MANTIS and SALAMANDER. It covers
 * creation (explicit or resolved from an identification record), firmware select/open/close
 * cycles, configuration checked against the exported registers and binary buffer, visualization
 * and recording, coders, hardware monitoring, platform information, and the errors the HAL raises.
 * Each test keeps its platform in the shared field so tearDown closes it after success or failure.
 * HalTestSupport creates and opens platforms in the temporary directory and supplies the standard
 * settings and gate ids. withRecord points the identification property at a stub record for one
 * body and restores it afterwards.
 */
package fr.m2m.hal;

import fr.cea.impact.util.VersionTools;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.implementations.base.Gate;
import fr.m2m.hal.settings.data.implementations.base.Salvo;
import fr.m2m.hal.settings.data.implementations.base.Timeslot;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * STANDARD firmware end to end through the builder on Gekko, Mantis and Salamander, against the device stand-in,
 * and mistakes the HAL refuses.
 */
class StandardAcquisitionTest {

	/** The system property naming the identification record that {@link HwIdentification} reads. */
	private static final String IDENTIFICATION_PROPERTY = "hal.identification";

	@TempDir
	Path tmp;

	/**
	 * Set by each test; tearDown closes whatever is left here, and a test that disposes the
	 * platform itself sets it to null.
	 */
	private IPlatform platform;

	@AfterEach
	void tearDown() {
		HalTestSupport.closeQuietly(platform);
		platform = null;
	}

	// Platform creation ---------------------------------------------------------------------------------------------

	@ParameterizedTest
	@EnumSource(value = EnumPlatform.class, names = {"GEKKO", "MANTIS", "SALAMANDER"})
	void createPlatform(EnumPlatform which) {
		platform = HalTestSupport.createPlatform(which, tmp);
		assertEquals(which, platform.getPlatform());
		assertEquals(HalTestSupport.defaultMux(which), platform.getMuxUS());
		// Six coders at most on each of the three platforms.
		assertEquals(6, platform.getProperties().getCountOfCoderMax());
		assertTrue(platform.isFirmwareAvailable(EnumFirmwareCategory.STANDARD));
		assertTrue(platform.isFirmwareAvailable(EnumFirmwareCategory.TFM));
		// ATFM is available everywhere except on MANTIS, which the refusal test at the end relies
		// on.
		assertEquals(which != EnumPlatform.MANTIS, platform.isFirmwareAvailable(EnumFirmwareCategory.ATFM));
		// A freshly created platform has no firmware selected or opened.
		assertFalse(platform.isFirmwareSelected());
		assertFalse(platform.isFirmwareOpened());
	}

	@ParameterizedTest
	@CsvSource({"gekko, GEKKO, MUX_64x64", "mantis, MANTIS, MUX_16x64", "salamander, SALAMANDER, MUX_64x128"})
	void createPlatformAutoFromIdentificationRecord(String record, EnumPlatform expected, EnumMuxUS expectedMux) throws Throwable {
		withRecord(record, () -> {
			platform = HalTestSupport.createPlatform(EnumPlatform.AUTO, EnumMuxUS.MUX_AUTO, tmp);
			assertEquals(expected, platform.getPlatform());
			assertEquals(expectedMux, platform.getMuxUS());
			assertTrue(platform.getProperties().isCalibrated(), "calibration date of the record");
		});
	}

	/** Runs {@code body} on the unit of {@code stubs/identification/<record>.properties}, then restores the setting (tearDown disposes). */
	private static void withRecord(String record, Executable body) throws Throwable {
		// The previous value is saved so that the finally block can restore it for later tests.
		String before = System.getProperty(IDENTIFICATION_PROPERTY);
		System.setProperty(IDENTIFICATION_PROPERTY, "stubs/identification/" + record + ".properties");
		try {
			body.execute();
		} finally {
			// System.setProperty throws on a null value, so a property that was unset before is
			// cleared instead.
			if (before == null) {
				System.clearProperty(IDENTIFICATION_PROPERTY);
			} else {
				System.setProperty(IDENTIFICATION_PROPERTY, before);
			}
		}
	}

	// Firmware ------------------------------------------------------------------------------------------------------

	@ParameterizedTest
	@EnumSource(value = EnumPlatform.class, names = {"GEKKO", "MANTIS", "SALAMANDER"})
	void selectOpenCloseUnselectStandard(EnumPlatform which) {
		platform = HalTestSupport.createPlatform(which, tmp);
		// Two rounds check that the full cycle can be repeated once the firmware is closed and
		// unselected.
		for (int round = 0; round < 2; ++round) {
			platform.selectFirmware(EnumFirmwareCategory.STANDARD);
			assertTrue(platform.isFirmwareSelected());
			assertEquals(EnumFirmwareCategory.STANDARD, platform.getFirmwareCategory());
			platform.openFirmware();
			assertTrue(platform.isFirmwareOpened());
			assertEquals(12, platform.getFirmwareProperties().getFrameVersion());
			platform.closeFirmware();
			assertFalse(platform.isFirmwareOpened());
			platform.unselectFirmware();
			assertFalse(platform.isFirmwareSelected());
		}
	}

	/** The calibration check covers each conventional channel: a gain table of channels 3-4 short of 40 dB is refused. */
	@Test
	void openingChecksTheGainTableOfChannels3And4() throws IOException {
		Path halRoot = tmp.resolve("hal");
		HalTestSupport.copyTree(HalTestSupport.HAL_ROOT.toPath(), halRoot);
		Path table = halRoot.resolve("PlatformPortable/Gen1/Gekko/Calibration/convGain_db2db_3-4.csv");
		// Keeping the first 21 lines leaves entries for 0 to 20 dB only, below the 40 dB the
		// calibration check requires.
		Files.write(table, Files.readAllLines(table).subList(0, 21));         // 0 to 20 dB
		platform = HalTestSupport.createPlatform(halRoot.toFile(), EnumPlatform.GEKKO, HalTestSupport.defaultMux(EnumPlatform.GEKKO), tmp);
		platform.selectFirmware(EnumFirmwareCategory.STANDARD);
		HALInternalException e = assertThrows(HALInternalException.class, platform::openFirmware);
		assertTrue(e.getMessage().contains("Calibration Gain Conv #2 max value"), e.getMessage());
		// The failed openFirmware leaves the firmware selected, so it is unselected and the
		// platform disposed here before the field is cleared.
		platform.unselectFirmware(); // the refused opening leaves nothing to close
		platform.dispose();
		platform = null;
	}

	// Configuration -------------------------------------------------------------------------------------------------

	@ParameterizedTest
	@EnumSource(value = EnumPlatform.class, names = {"GEKKO", "MANTIS", "SALAMANDER"})
	void configureWritesTheRegistersTheDeviceWorksFrom(EnumPlatform which) throws IOException {
		platform = HalTestSupport.openStandard(which, tmp);
		// The first configure sends settings id 0; the second, modified configure below is the one
		// checked.
		platform.getSettingsGenerator().configure(HalTestSupport.standardSettings());
		FullSettingsDataGeneric second = HalTestSupport.standardSettings();
		// Gate index 1 of salvo 0 is expected to be the peak gate: with 5 us start and 8 us length
		// at 100 MHz it becomes hg_gate1 with start 500 and width 800.
		Gate peakGate = (Gate) ((Salvo) second.salvoes.get(0)).gates.get(1);
		peakGate.setStartAndLength(5., 8.);
		Timeslot timeslot = (Timeslot) second.salvoes.get(0).getTimeslot(0);
		for (int ch = 0; ch < 16; ++ch) {
			// Channel 15 gets 0.1 + 0.15 = 0.25 us, the largest delay, which at 100 MHz gives the
			// 25 checked in st_reception_start_focus.
			timeslot.receptionDelays.put(ch, 0.1 + 0.01 * ch);      // a delay law from 0.1 to 0.25 us
		}
		platform.getSettingsGenerator().configure(second);       // settings id 1 (the first configure sends 0)

		// The buffer the HAL sent (updateSettings passes the writer's own buffer), exported by the HAL itself.
		File export = Files.createDirectories(tmp.resolve("export")).toFile();
		platform.getSettingsGenerator().exportSettings(export);
		// Register values come from the CSV export, and the binary buffer is read back to confirm
		// each value sits at its exported offset.
		Map<String, long[]> reg = readExport(new File(export, "HAL_settings.txt"));
		ByteBuffer bin = ByteBuffer.wrap(Files.readAllBytes(new File(export, "HAL_settings.bin").toPath()))
				.order(ByteOrder.nativeOrder());
		for (String name : new String[]{"settings_id", "settings_version", "sq_time_slot_number", "hg_gate1_id"}) {
			// The CSV global offset is used as the byte index of a native-order int, masked to
			// unsigned so a value of 2^31 or more compares equal to the CSV number.
			assertEquals(reg.get(name)[1], bin.getInt((int) reg.get(name)[0]) & 0xFFFFFFFFL, name + " in the binary");
		}

		assertEquals(1, value(reg, "settings_id"));
		// The settings version matches the frame version 12 of STANDARD firmware.
		assertEquals(12, value(reg, "settings_version"));
		assertEquals(1, value(reg, "sq_time_slot_number"));
		assertEquals(1, value(reg, "rafales_actives_qty"));
		assertEquals(HalTestSupport.PEAK_GATE_ID, value(reg, "hg_gate1_id"));
		assertEquals(500, value(reg, "hg_gate1_start_depth"));    // 5 us at 100 MHz, sampling from 0
		assertEquals(800, value(reg, "hg_gate1_width"));
		assertEquals(25, value(reg, "st_reception_start_focus"));   // the law's largest delay at 100 MHz
		// The signal-acquisition slot is found by content, since its wN index is not fixed.
		String w = signalGateRegisters(reg);
		assertEquals(1, value(reg, w + "_dec_factor"));
		// At 100 MHz, 200 samples mean a 2 us start and 1000 samples a 10 us gate.
		assertEquals(200, value(reg, w + "_start_depth"));
		assertEquals(1000, value(reg, w + "_width"));
		int frameSize = (int) value(reg, "size_frame_lossless");
		// The exported lossless frame size must equal the one the generator reports for the
		// acquisition.
		assertEquals(platform.getSettingsGenerator().getAcquisitionInformation().getFrameFwSize(), frameSize);

		// What the device made of it: frames of that size, carrying that settings id, with both gates.
		IAcquisitionEngine engine = platform.getAcquisitionEngine();
		engine.start(EAcquisitionMode.VISUALIZATION);
		IFrame frame = HalTestSupport.lockVisualization(engine);
		assertNotNull(frame, "a visualization frame");
		try {
			// The header is parsed over the whole buffer as frame version 12; major id 1 comes
			// from the second configure.
			IHeaderCharacteristics header = FrameCharacterizer.characterizeHeader(frame.getBufferView(0, frame.getBuffer().capacity()), 12);
			assertEquals(1, header.getSettingsMajorId());
			assertEquals(0, header.getSettingsMinorId());
			int id = engine.getVisualizationLockedFrameId();
			IFrameInfo info = engine.getVisualizationLockedFrameInfo();
			assertEquals(frameSize, info.getFrameSize(id));
			assertEquals(Set.of(HalTestSupport.SIGNAL_GATE_ID, HalTestSupport.PEAK_GATE_ID), info.getDataIds(0));
			assertEquals(1, info.getShotCount(0));
		} finally {
			// Unlocking before stopping releases the frame whether or not an assertion failed.
			engine.unlockVisualizationData();
			engine.stop();
		}
	}

	/** {name: {global offset, value}} from the HAL's CSV export (GlobalOffset;GroupOffset;GroupName;Name;Size;Pos;Value). */
	private static Map<String, long[]> readExport(File txt) throws IOException {
		// Maps each register name to {global offset, value}.
		Map<String, long[]> reg = new HashMap<>();
		for (String line : Files.readAllLines(txt.toPath())) {
			String[] f = line.split(";");
			// Lines whose first field is not a number, such as headings, are skipped, and only the
			// first line for a name is kept; for example 12;0;g;settings_id;32;0;1 stores
			// settings_id as {12, 1}.
			if (f.length >= 7 && f[0].matches("\\d+") && !reg.containsKey(f[3])) {
				reg.put(f[3], new long[]{Long.parseLong(f[0]), Long.parseLong(f[6].trim())});
			}
		}
		return reg;
	}

	private static long value(Map<String, long[]> reg, String name) {
		// Asserting presence first turns a missing register into a named failure rather than a
		// NullPointerException.
		assertTrue(reg.containsKey(name), "register " + name + " exported");
		return reg.get(name)[1];
	}

	/** The {@code wN} prefix of the signal-acquisition slot holding the signal gate. */
	private static String signalGateRegisters(Map<String, long[]> reg) {
		Pattern p = Pattern.compile("(w\\d+)_id");
		// HashMap order is arbitrary, so this returns the first slot found whose id is the signal
		// gate and whose mode is non-zero.
		for (String name : reg.keySet()) {
			Matcher m = p.matcher(name);
			if (m.matches() && reg.get(name)[1] == HalTestSupport.SIGNAL_GATE_ID && value(reg, m.group(1) + "_mode") != 0) {
				return m.group(1);
			}
		}
		// fail is generic in its return type, so its result can be returned as the String this
		// method needs.
		return fail("no signal-acquisition slot holds gate " + HalTestSupport.SIGNAL_GATE_ID);
	}

	// Visualization -------------------------------------------------------------------------------------------------

	@ParameterizedTest
	@EnumSource(value = EnumPlatform.class, names = {"GEKKO", "MANTIS", "SALAMANDER"})
	void visualizationFrameListsTheConfiguredGates(EnumPlatform which) {
		platform = HalTestSupport.openStandard(which, tmp);
		platform.getSettingsGenerator().configure(HalTestSupport.standardSettings());
		IAcquisitionEngine engine = platform.getAcquisitionEngine();
		engine.start(EAcquisitionMode.VISUALIZATION);
		assertTrue(engine.isStarted());
		assertEquals(EAcquisitionMode.VISUALIZATION, engine.getCurrentMode());

		IFrame frame = HalTestSupport.lockVisualization(engine);
		assertNotNull(frame, "a visualization frame");
		int id = engine.getVisualizationLockedFrameId();
		IFrameInfo info = engine.getVisualizationLockedFrameInfo();
		IFrameExtractor extractor = engine.getVisualizationLockedFrameExtractor();
		assertEquals(Set.of(0), info.getSalvoIds());
		assertEquals(Set.of(HalTestSupport.SIGNAL_GATE_ID, HalTestSupport.PEAK_GATE_ID), info.getDataIds(0));
		// The signal gate carries only signal data and the peak gate only peak data, each checked
		// both ways.
		assertTrue(info.hasSignalData(0, HalTestSupport.SIGNAL_GATE_ID));
		assertFalse(info.hasPeakData(0, HalTestSupport.SIGNAL_GATE_ID));
		assertTrue(info.hasPeakData(0, HalTestSupport.PEAK_GATE_ID));
		assertFalse(info.hasSignalData(0, HalTestSupport.PEAK_GATE_ID));

		IFrameExtractor.IPeakData peak = HalTestSupport.peak(frame, id, info, extractor, 0, HalTestSupport.PEAK_GATE_ID, 0);
		assertTrue(peak.isValid());
		assertFalse(peak.isNotDetected());
		assertNotEquals(0f, peak.getValue());
		// A 10 us gate at 100 MHz holds 1000 samples, so valid indices are 0 to 999.
		assertTrue(peak.getSampleIndex() >= 0 && peak.getSampleIndex() < 1000, "sample index inside the 10 us gate");

		// The view is cut from the frame buffer at the address and size the frame info gives for
		// the signal gate, then decoded by the extractor.
		IFrameExtractor.ICurveData signal = extractor.extractSignalData(
				frame.getBufferView(info.getSignalDataAddress(id, 0, HalTestSupport.SIGNAL_GATE_ID, 1, 0),
						info.getSignalDataSize(id, 0, HalTestSupport.SIGNAL_GATE_ID, 1, 0)),
				0, HalTestSupport.SIGNAL_GATE_ID, 1, 0);
		assertEquals(1000, signal.getSampleCount());
		// The frame is unlocked before the engine is stopped.
		engine.unlockVisualizationData();

		engine.stop();
		assertFalse(engine.isStarted());
	}

	// Recording -----------------------------------------------------------------------------------------------------

	@ParameterizedTest
	@EnumSource(value = EnumPlatform.class, names = {"GEKKO", "MANTIS", "SALAMANDER"})
	void recordingReadsBackTheMarkedFrames(EnumPlatform which) throws IOException {
		platform = HalTestSupport.openStandard(which, tmp);
		platform.getSettingsGenerator().configure(HalTestSupport.standardSettings());
		IAcquisitionEngine engine = platform.getAcquisitionEngine();
		engine.start(EAcquisitionMode.RECORDING);

		List<Integer> marked = new ArrayList<>();
		for (int i = 0; i < 6; ++i) {
			assertNotNull(HalTestSupport.lockLossless(engine), "lossless frame " + i);
			// Frame 2 is skipped, so five of the six locked frames are marked, and their ids are
			// kept in order for comparison with the file.
			if (i != 2) {                                      // one frame left out of the recording
				engine.markLosslessLockedFrameIdToRecording();
				marked.add(engine.getLosslessLockedFrameId());
			}
			engine.unlockLosslessFrame();
		}
		// The engine is stopped before the acquisition file is saved.
		engine.stop();
		File file = tmp.resolve("acquisition.capture_acq").toFile();
		engine.saveAcquisitionFile(file);
		assertTrue(file.exists());

		IFrameAccess access = platform.openDataFile(file);
		try {
			assertEquals(12, access.getFrameVersion());
			assertEquals(marked.size(), access.getAvailableFrameCount());
			List<Integer> ids = new ArrayList<>();
			for (int i = 0; i < access.getAvailableFrameCount(); ++i) {
				ids.add(access.getAvailableFrameId(i));
			}
			// The file must list exactly the marked ids, in marking order.
			assertEquals(marked, ids);

			IFrameInfo info = access.getFrameInfo();
			assertEquals(Set.of(HalTestSupport.SIGNAL_GATE_ID, HalTestSupport.PEAK_GATE_ID), info.getDataIds(0));
			int last = ids.get(ids.size() - 1);
			// The buffer is sized from the frame info for the last recorded frame and set to
			// native order before reading.
			ByteBuffer frame = access.allocateBuffer((int) info.getFrameSize(last)).order(ByteOrder.nativeOrder());
			access.readFrame(last, frame);
			// duplicate shares the contents but resets the byte order to big-endian, so the order
			// is set again; rewind makes the header parse start at byte 0 without moving the
			// original buffer.
			assertEquals(last, FrameCharacterizer.characterizeHeader(frame.duplicate().rewind().order(ByteOrder.nativeOrder()), 12).getFrameId());
			IFrameExtractor.IPeakData peak = HalTestSupport.peak(frame, last, info, access.createFrameExtractor(),
					0, HalTestSupport.PEAK_GATE_ID, 0);
			assertTrue(peak.isValid());
			assertNotEquals(0f, peak.getValue());
		} finally {
			access.close();
		}
	}

	// Coders --------------------------------------------------------------------------------------------------------

	@Test
	void coders() {
		platform = HalTestSupport.openStandard(EnumPlatform.GEKKO, tmp);

		platform.setCoderValue(0, 1234);
		assertEquals(1234, platform.getCoderValue(0));
		platform.setCoderValue(1, -56);
		assertEquals(-56, platform.getCoderValue(1));
		// Setting coder 1 must leave coder 0 at its earlier value.
		assertEquals(1234, platform.getCoderValue(0), "setting one coder leaves the others");

		platform.setCoderValues(new int[]{10, 20, 30, 40, 50, 60});
		// Passing null yields a new array, asserted to hold six entries.
		int[] values = platform.getCoderValues(null);
		assertEquals(6, values.length);
		// 0x1F sets bits 0 to 4, five coders, so the sixth value is not compared.
		assertArrayEquals(new int[]{10, 20, 30, 40, 50}, java.util.Arrays.copyOf(values, 5)); // mask 0x1F: coders 0..4

		// Resetting one coder clears only that coder; coder 0 keeps 10.
		assertTrue(platform.resetCoder(1));
		assertEquals(0, platform.getCoderValue(1));
		assertEquals(10, platform.getCoderValue(0));

		platform.resetAllCoders();
		// A caller-supplied int[6] is filled in, and its first five entries must all be zero.
		assertArrayEquals(new int[5], java.util.Arrays.copyOf(platform.getCoderValues(new int[6]), 5));
	}

	// Monitoring ----------------------------------------------------------------------------------------------------

	@Test
	void hardwareMonitoringWritesItsLog() throws Exception {
		platform = HalTestSupport.openStandard(EnumPlatform.GEKKO, tmp);
		platform.getSettingsGenerator().configure(HalTestSupport.standardSettings());
		platform.getAcquisitionEngine().start(EAcquisitionMode.VISUALIZATION);
		File logDir = tmp.resolve("monitoring").toFile();
		// Monitoring runs against a started visualization so that the lossless stream log gets
		// data lines.
		platform.startHardwareMonitoring(logDir, 20);
		assertTrue(platform.isHardwareMonitoringRunning());
		File log = new File(logDir, "HM_StreamLossless.log");
		long end = System.currentTimeMillis() + HalTestSupport.TIMEOUT_MS;
		// Polls every 20 ms until a data line appears or TIMEOUT_MS runs out; the assertions below
		// report the failure.
		while (dataLines(log).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		platform.stopHardwareMonitoring();
		assertFalse(platform.isHardwareMonitoringRunning());

		List<String> lines = Files.readAllLines(log.toPath());
		// The first log line is the heading, which dataLines excludes.
		assertEquals("Stream lossless monitoring", lines.get(0));
		List<String> data = dataLines(log);
		assertFalse(data.isEmpty(), "a monitoring line");
		String[] figures = data.get(0).split(";");
		// Each data line holds six figures, all non-negative.
		assertEquals(6, figures.length);
		for (String figure : figures) {
			assertTrue(Double.parseDouble(figure) >= 0, figure);
		}
	}

	/**
	 * Returns the log lines that contain only digits, dots and semicolons and split into six
	 * fields; a missing file yields an empty list, so polling can begin before the log is created.
	 */
	private static List<String> dataLines(File log) throws IOException {
		List<String> data = new ArrayList<>();
		if (log.exists()) {
			for (String line : Files.readAllLines(log.toPath())) {
				if (line.matches("[0-9.;]+") && line.split(";").length == 6) {
					data.add(line);
				}
			}
		}
		return data;
	}

	// Platform information ------------------------------------------------------------------------------------------

	@ParameterizedTest
	@EnumSource(value = EnumPlatform.class, names = {"GEKKO", "MANTIS", "SALAMANDER"})
	void platformInformation(EnumPlatform which) throws Throwable {
		// The record is named after the platform in lower case, for example GEKKO reads gekko.
		withRecord(which.name().toLowerCase(), () -> platformInformationOfTheUnit(which));
	}

	private void platformInformationOfTheUnit(EnumPlatform which) throws IOException {
		platform = HalTestSupport.createPlatform(which, tmp);
		assertFalse(platform.getSN() == null || platform.getSN().isBlank());

		// The expected values come from the firmware directory of the shared HAL tree, not from a
		// temporary copy.
		File fwDir = new File(HalTestSupport.HAL_ROOT, "PlatformPortable/Gen1/" + dirName(which) + "/FWSTANDARD");
		Properties generated = new Properties();
		try (InputStream in = Files.newInputStream(new File(fwDir, "fw_auto_generated.properties").toPath())) {
			generated.load(in);
		}
		IHALFirmwareProperties standard = platform.getFirmwareProperties(EnumFirmwareCategory.STANDARD);
		assertEquals(Integer.parseInt(generated.getProperty("VERSION").trim(), 16), standard.getFwVersion());
		// TIMESTAMP is parsed as a long and then cast, so a hex value above 7FFFFFFF, such as
		// FFFFFFFF, becomes a negative int rather than making Integer.parseInt throw.
		assertEquals((int) Long.parseLong(generated.getProperty("TIMESTAMP").trim(), 16), standard.getFwTimestamp());
		assertEquals(12, standard.getFrameVersion());
		assertTrue(standard.getFrameSizeMax() > 0);
		assertNotNull(platform.getFirmwareTools(EnumFirmwareCategory.STANDARD));

		// Each record's CPU revision (3 on the Gekko, 4 on the others) asks for 4.0.2 b5 at least; 3.1 from 3.1.13.
		assertTrue(platform.isSwVersionIdCompatible(VersionTools.getSoftwareVersionId("3.1.13")));
		assertFalse(platform.isSwVersionIdCompatible(VersionTools.getSoftwareVersionId("3.1.12")));
		assertTrue(platform.isSwVersionIdCompatible(VersionTools.getSoftwareVersionId("4.0.2 b5")));
		assertFalse(platform.isSwVersionIdCompatible(VersionTools.getSoftwareVersionId("4.0.2 b4")));
	}

	private static String dirName(EnumPlatform which) {
		// GEKKO becomes gekko, then Gekko, matching the directory names under
		// PlatformPortable/Gen1.
		String n = which.name().toLowerCase();
		return Character.toUpperCase(n.charAt(0)) + n.substring(1);
	}

	// Mistakes the HAL refuses --------------------------------------------------------------------------------------

	@Test
	void gekkoRefusesAMuxItLacks() {
		// GEKKO does not offer MUX_16x64, so creation fails with a message naming the invalid MUX
		// type.
		HALInternalException e = assertThrows(HALInternalException.class,
				() -> HalTestSupport.createPlatform(EnumPlatform.GEKKO, EnumMuxUS.MUX_16x64, tmp));
		assertTrue(e.getMessage().contains("Invalid MUX US type"), e.getMessage());
		// Creating the platform again with its default mux shows the refusal left the unit usable.
		platform = HalTestSupport.createPlatform(EnumPlatform.GEKKO, tmp);  // the unit is still usable
		assertEquals(EnumMuxUS.MUX_64x64, platform.getMuxUS());
	}

	@Test
	void mantisRefusesAFirmwareCategoryItLacks() {
		platform = HalTestSupport.createPlatform(EnumPlatform.MANTIS, tmp);
		// The refusal names the missing category and leaves nothing selected, so STANDARD can
		// still be selected afterwards.
		HALException e = assertThrows(HALException.class, () -> platform.selectFirmware(EnumFirmwareCategory.ATFM));
		assertTrue(e.getMessage().contains("ATFM"), e.getMessage());
		assertFalse(platform.isFirmwareSelected());
		platform.selectFirmware(EnumFirmwareCategory.STANDARD);               // the selection can be made again
		assertTrue(platform.isFirmwareSelected());
	}
}
