package fr.m2m.hal;

import fr.m2m.hal.access.CaptureFrameInfo;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.implementations.base.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.base.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.EFilterMode;
import fr.m2m.hal.settings.data.interfaces.base.ETfmEnvelopeMode;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static fr.m2m.hal.TfmSettings.PIXEL_X;
import static fr.m2m.hal.TfmSettings.PIXEL_Z;
import static org.junit.jupiter.api.Assertions.*;

/**
 * TFM and ATFM end to end through the builder against the device stand-in: configuration with the TOF buffer on
 * Gekko and, through the MUX generator, on Mantis and Salamander; ATFM on Gekko and Salamander; TFM frames
 * rebuilt into SW frames by the post-processing while acquiring, checked against values computed by hand from the
 * device's synthetic image; TFM recordings read back with {@code openDataFile}.
 */
class TfmAcquisitionTest {

	/** Post-processing gain left by 20 + 5 dB of numeric gain: the firmware scale factor takes 20 log10(4096 / 256). */
	private static final double POST_GAIN_DB = 20. + 5. - 20. * Math.log10(4096. / 256.);

	/**
	 * JUnit gives each test a fresh directory, so platforms, exports and recordings never see
	 * files left by another test.
	 */
	@TempDir
	Path tmp;

	private IPlatform platform;

	@AfterEach
	void tearDown() {
		// This runs even after a failed assertion, so a platform left open midway does not carry
		// into the next test; the null keeps the next teardown from closing it twice.
		HalTestSupport.closeQuietly(platform);
		platform = null;
	}

	/**
	 * Every test creates the platform, selects a firmware category, then opens it, in this order,
	 * before touching the settings generator.
	 */
	private void open(EnumPlatform which, EnumFirmwareCategory category) {
		platform = HalTestSupport.createPlatform(which, tmp);
		platform.selectFirmware(category);
		platform.openFirmware();
	}

	// TFM configuration ---------------------------------------------------------------------------------------------

	/** First channel of the second salvo: on Mantis (16 receivers) and Salamander (64) its reception crosses the MUX. */
	private static int secondSalvoFirstChannel(EnumPlatform which) {
		// With four channels per salvo, Mantis takes 14..17, which fold to MUX entries 14, 15, 0,
		// 1 with 16 receivers; Salamander takes 62..65, which fold to 62, 63, 0, 1.
		return which == EnumPlatform.GEKKO ? 4 : which == EnumPlatform.MANTIS ? 14 : 62;
	}

	/**
	 * Two salvoes of four channels give eight timeslots with one emitter each, and one 9 x 17
	 * image per salvo.
	 */
	@ParameterizedTest
	@EnumSource(value = EnumPlatform.class, names = {"GEKKO", "MANTIS", "SALAMANDER"})
	void configureTfmWritesPixelCountsMuxAndTof(EnumPlatform which) throws IOException {
		open(which, EnumFirmwareCategory.TFM);
		int second = secondSalvoFirstChannel(which);
		FullSettingsDataGeneric settings = TfmSettings.settings(TfmSettings.salvo(0, 4), TfmSettings.salvo(second, 4));
		platform.getSettingsGenerator().configure(settings);

		File export = Files.createDirectories(tmp.resolve("export")).toFile();
		platform.getSettingsGenerator().exportSettings(export);
		Map<String, List<Long>> reg = registers(new File(export, "HAL_settings.txt"));
		assertEquals(List.of(2L), reg.get("tfm_img_qty"));
		assertEquals(List.of(2L), reg.get("rafales_actives_qty"));
		assertEquals(List.of(8L), reg.get("sq_time_slot_number"));
		String zRegister = which == EnumPlatform.MANTIS ? "pixel_qty_z_a2" : "pixel_qty_z_ab2"; // Mantis: one zone
		int rxMux = platform.getProperties().getCountOfPAChannelReceptionMax();
		IGekkoFwTFMProperties fw = (IGekkoFwTFMProperties) platform.getFirmwareProperties();
		int channelCount = platform.getProperties().getCountOfPAChannelMax();
		int tofPerChannel = fw.getTFMTofFwCountMax();
		int tofStridePerSalvo = tofPerChannel * 2 * channelCount * 2; // bytes: room for an emission and a reception TOF
		// Timeslots 0..3 belong to salvo 0 and 4..7 to salvo 1; timeslot t emits on first + t % 4,
		// so timeslot 5 emits on second + 1.
		for (int t = 0; t < 8; ++t) {
			int salvo = t / 4;
			int first = salvo == 0 ? 0 : second;
			Set<Integer> real = IntStream.range(first, first + 4).boxed().collect(Collectors.toSet());
			// The summing and reception registers hold MUX entries, so channels past the receiver
			// count are taken modulo it; pg_mux_ch keeps the real channel numbers.
			Set<Integer> folded = real.stream().map(c -> c % rxMux).collect(Collectors.toSet());
			assertEquals(PIXEL_X, reg.get("pixel_qty_x_a2").get(t), "pixel X, timeslot " + t);
			assertEquals(PIXEL_Z, reg.get(zRegister).get(t), "pixel Z, timeslot " + t);
			// Salvo 1 starts one whole stride into the TOF table: timeslot 4 reads offset
			// tofStridePerSalvo, not 0.
			assertEquals(salvo * tofStridePerSalvo, reg.get("offset_ftp_tofe_tab").get(t), "TOF offset, timeslot " + t);
			assertEquals(reg.get("offset_ftp_tofe_tab").get(t), reg.get("offset_ftp_tofr_tab").get(t), "one TOF for E and R");
			assertEquals(folded, bits(reg, "sum_activ_ch", t), "summed channels (MUX entries), timeslot " + t);
			assertEquals(folded, bits(reg, "ftp_rx_activ_ch", t), "TFM reception channels, timeslot " + t);
			assertEquals(Set.of(first + t % 4), bits(reg, "ftp_tx_activ_ch", t), "TFM emission channel, timeslot " + t);
			// Only Mantis and Salamander go through the MUX generator, so only they have a MUX
			// selection to check.
			if (which != EnumPlatform.GEKKO) {
				assertEquals(real, bits(reg, "pg_mux_ch", t), "MUX selection of the real channels, timeslot " + t);
			}
		}

		// The TOF buffer sent with the settings, one stride per salvo, one grid of tofPerChannel per reception channel:
		// round(5 us x 100 MHz) = 500 samples. Mantis: the TOF_X x TOF_Z points in one zone; Gekko and Salamander: the
		// TOF_X x (TOF_Z + 1) / 2 points of each half-zone (A from 0, B from tofPerChannel / 2).
		int[] zoneStarts = which == EnumPlatform.MANTIS ? new int[]{0} : new int[]{0, tofPerChannel / 2};
		// With TOF_X = 2 and TOF_Z = 3 this gives 6 points on Mantis and 2 x 4 / 2 = 4 points per
		// half-zone on the others.
		int zonePoints = which == EnumPlatform.MANTIS ? TfmSettings.TOF_X * TfmSettings.TOF_Z : TfmSettings.TOF_X * (TfmSettings.TOF_Z + 1) / 2;
		for (int salvo = 0; salvo < 2; ++salvo) {
			// The TOF files are numbered from 1, one per salvo.
			ByteBuffer tof = ByteBuffer.wrap(Files.readAllBytes(new File(export, "HAL_TfmTof_#" + (salvo + 1) + ".bin").toPath()))
					.order(ByteOrder.nativeOrder());
			// Each file holds exactly one stride, the same amount the offset registers step by.
			assertEquals(tofStridePerSalvo, tof.capacity());
			int first = salvo == 0 ? 0 : second;
			for (int ch = first; ch < first + 4; ++ch) {
				for (int zone : zoneStarts) {
					for (int i = 0; i < zonePoints; ++i) {
						// Each TOF is a 2-byte short, so point i of channel ch sits at byte 2 x
						// (ch x tofPerChannel + zone + i); channels keep their absolute number, so
						// salvo 1 is indexed from second, not from 0.
						assertEquals(500, tof.getShort(2 * (ch * tofPerChannel + zone + i)), "salvo " + salvo + " channel " + ch + " TOF " + (zone + i));
					}
					// The point just past each zone must be 0, so a zone written one point too
					// long fails here.
					assertEquals(0, tof.getShort(2 * (ch * tofPerChannel + zone + zonePoints)), "salvo " + salvo + " channel " + ch + " past the zone");
				}
			}
		}

		// What the device made of it: one image per salvo, of the pixel counts set.
		IAcquisitionEngine engine = platform.getAcquisitionEngine();
		engine.start(EAcquisitionMode.VISUALIZATION);
		IFrame frame = HalTestSupport.lockVisualization(engine);
		assertNotNull(frame, "a visualization frame");
		try {
			int id = engine.getVisualizationLockedFrameId();
			IFrameInfo info = engine.getVisualizationLockedFrameInfo();
			// The size reported for the frame is the SW size the generator announced, not the FW
			// size.
			assertEquals(platform.getSettingsGenerator().getAcquisitionInformation().getFrameSwSize(), info.getFrameSize(id));
			assertEquals(Set.of(0, 1), info.getSalvoIds());
			for (int salvo = 0; salvo < 2; ++salvo) {
				assertEquals(Set.of(0), info.getDataIds(salvo));
				IFrameExtractor.IImageData image = image(frame, id, info, engine.getVisualizationLockedFrameExtractor(), salvo);
				assertEquals(PIXEL_X, image.getColumnCount());
				assertEquals(PIXEL_Z, image.getRowCount());
			}
		} finally {
			engine.unlockVisualizationData();
			engine.stop();
		}
	}

	/** {register: values of its iterations, in order} from the HAL's CSV export (GlobalOffset;...;Name;Size;Pos;Value). */
	private static Map<String, List<Long>> registers(File txt) throws IOException {
		Map<String, List<Long>> reg = new HashMap<>();
		for (String line : Files.readAllLines(txt.toPath())) {
			String[] f = line.split(";");
			if (f.length >= 7 && f[0].matches("\\d+")) {
				reg.computeIfAbsent(f[3], k -> new ArrayList<>()).add(Long.parseLong(f[6].trim()));
			}
		}
		return reg;
	}

	/** The channels set in timeslot {@code t} of a channel bit field ({@code _lsb}, {@code _msb}, {@code _lsb1}, {@code _msb1}). */
	private static Set<Integer> bits(Map<String, List<Long>> reg, String field, int t) {
		// A TreeSet lists channels in order in failure messages; equality with the expected sets
		// depends only on content.
		Set<Integer> set = new TreeSet<>();
		String[] words = {"_lsb", "_msb", "_lsb1", "_msb1"};
		// Words are read in order and reading stops at the first missing one, so a field with only
		// _lsb and _msb gives channels 0..63. Each word covers 32 channels (bit 3 of _msb is
		// channel 35), and only the low 32 bits of each value are read.
		for (int w = 0; w < words.length && reg.containsKey(field + words[w]); ++w) {
			long v = reg.get(field + words[w]).get(t);
			for (int b = 0; b < 32; ++b) {
				if ((v >> b & 1) != 0) {
					set.add(32 * w + b);
				}
			}
		}
		return set;
	}

	// TFM post-processing -------------------------------------------------------------------------------------------

	/**
	 * Salvo 0: TCG 1 dB offset plus 0 dB at 0 us to 3 dB at 1 us (image rows every 0.1 us), echo-dynamic X and Z.
	 * Salvo 1: envelope FIR {0.5, 0, -0.5} then column high-pass {-0.25, 1, -0.25}, no TCG. Both: 20 + 5 dB numeric.
	 */
	private static FullSettingsDataGeneric postProcessedSettings(int channels) {
		SalvoTFM tcg = TfmSettings.salvo(0, channels);
		tcg.tcgCurves.add(TfmSettings.tcg(1., 0., 0., 1., 3.));
		// At 0.1 us per row, the TCG ramp ends at row 10.
		tcg.dt = 0.1;
		tcg.isEchoDynXEnabled = true;
		tcg.isEchoDynZEnabled = true;
		// Salvo 1 starts where salvo 0 ends: with 4 channels, channels 0..3 and then 4..7.
		SalvoTFM filtered = TfmSettings.salvo(channels, channels);
		filtered.envelopeMode = ETfmEnvelopeMode.ENVELOPE;
		filtered.envelopeFilterCoef = new float[]{0.5f, 0f, -0.5f};
		filtered.filterMode = EFilterMode.COLUMN_HIGH_PASS;
		filtered.columnHighPassFilterCoeff = new float[]{-0.25f, 1f, -0.25f};
		for (SalvoTFM salvo : new SalvoTFM[]{tcg, filtered}) {
			salvo.firstNumericGainOnSum = 20.;
			salvo.secondNumericGainOnSum = 5.;
		}
		return TfmSettings.settings(tcg, filtered);
	}

	/** Pixel checked by hand: column 4, row 7 (near the device's echo, 0.4 x 17 = 6.8 rows down). */
	private static final int C = 4, R = 7;

	/**
	 * Salvo 0 checks TCG, echo-dynamic X and Z and the gains; salvo 1 checks the envelope and the
	 * column filter, both on the same locked frame.
	 */
	@Test
	void visualizationRebuildsTheImageWithTcgEnvelopeFilterAndGains() {
		open(EnumPlatform.GEKKO, EnumFirmwareCategory.TFM);
		platform.getSettingsGenerator().configure(postProcessedSettings(4));
		IAcquisitionEngine engine = platform.getAcquisitionEngine();
		engine.start(EAcquisitionMode.VISUALIZATION);
		IFrame frame = HalTestSupport.lockVisualization(engine);
		assertNotNull(frame, "a visualization frame");
		try {
			int id = engine.getVisualizationLockedFrameId();
			IFrameInfo info = engine.getVisualizationLockedFrameInfo();
			IFrameExtractor extractor = engine.getVisualizationLockedFrameExtractor();
			checkTcgSalvo(id, info, extractor, frame::getBufferView);
			checkFilteredSalvo(id, image(frame, id, info, extractor, 1));
		} finally {
			engine.unlockVisualizationData();
			engine.stop();
		}
	}

	private interface View {
		ByteBuffer get(long address, int size);
	}

	private static IFrameExtractor.IImageData image(IFrame frame, int id, IFrameInfo info, IFrameExtractor extractor, int salvo) {
		return extractor.extractImageData(frame.getBufferView(info.getImageDataAddress(id, salvo, 0), info.getImageDataSize(id, salvo, 0)), salvo, 0);
	}

	/**
	 * The device's TFM pixel without its noise (stubs/native/Dispatcher.c, tfm_slot): {@code (int)(20000 * ex[c] *
	 * ez[r])} in float, ex[c] = exp(-u^2 / 2), u = (c - X (0.5 + 0.1 sin(0.03 frameId))) / (X / 12 + 1), ez[r] =
	 * exp(-v^2 / 2), v = (r - 0.4 Z) / (Z / 15 + 1). The device adds |noise| of 0 to 60.
	 */
	private static int devicePixel(int frameId, int c, int r) {
		// The frame id moves the echo centre along X: over 9 columns it swings between 3.6 and
		// 5.4. At frame 0, column 4 and row 7: u = -0.5 / 1.75 and v = 0.2 / 2.133, which gives
		// about 19100.
		double u = (c - PIXEL_X * (0.5 + 0.1 * Math.sin(frameId * 0.03))) / (PIXEL_X / 12.0 + 1);
		double v = (r - 0.4 * PIXEL_Z) / (PIXEL_Z / 15.0 + 1);
		// The products are taken in float as the device takes them, then the cast truncates toward
		// zero.
		float ex = (float) Math.exp(-0.5 * u * u), ez = (float) Math.exp(-0.5 * v * v);
		return (int) (20000 * ex * ez);
	}

	/** Noise the device adds, and one count either side for the last bit of exp/sin between C and Java. */
	private static final int NOISE_MIN = -1, NOISE_MAX = 61;

	/** TCG of salvo 0 at row r (dB): offset 1 + 3 dB/us x 0.1 us/row, held at 4 dB from 1 us. */
	private static double tcgDb(int r) {
		// Row 7 gives 1 + 2.1 = 3.1 dB; from row 10 on, the min holds the gain at 4 dB.
		return 1. + 3. * Math.min(0.1 * r, 1.);
	}

	/** SW pixel for a device pixel p: round(p x 10^(TCG/20) x 10^(post gain/20)), saturated to int16. */
	private static long swPixel(double p, int r) {
		// POST_GAIN_DB is about 0.92 dB, so row 7 multiplies by 10^(4.02 / 20), about 1.59: 19100
		// becomes about 30300, still under 32767.
		long v = Math.round(p * Math.pow(10, tcgDb(r) / 20) * Math.pow(10, POST_GAIN_DB / 20));
		return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
	}

	/** Salvo 0: pixel (C, R), echo-dynamic X of column C and Z of row R, against the device's image and the TCG/gains. */
	private static void checkTcgSalvo(int id, IFrameInfo info, IFrameExtractor extractor, View view) {
		IFrameExtractor.IImageData image = extractor.extractImageData(
				view.get(info.getImageDataAddress(id, 0, 0), info.getImageDataSize(id, 0, 0)), 0, 0);
		int base = devicePixel(id, C, R);
		// swPixel grows with p, so the noise bounds of the device pixel carry over to bounds on
		// the SW pixel.
		long lo = swPixel(base + NOISE_MIN, R), hi = swPixel(base + NOISE_MAX, R);
		float pixel = image.getValue(C, R);
		assertTrue(pixel >= lo && pixel <= hi, "SW pixel " + pixel + " in [" + lo + ", " + hi + "]");

		assertTrue(info.hasHEchoData(0, 0));
		assertTrue(info.hasVEchoData(0, 0));
		IFrameExtractor.IEchoData hEcho = extractor.extractHEchoData(
				view.get(info.getHEchoDataAddress(id, 0, 0), info.getHEchoDataSize(id, 0, 0)), 0, 0);
		IFrameExtractor.IEchoData vEcho = extractor.extractVEchoData(
				view.get(info.getVEchoDataAddress(id, 0, 0), info.getVEchoDataSize(id, 0, 0)), 0, 0);
		assertEquals(PIXEL_X, hEcho.getPeakCount());
		assertEquals(PIXEL_Z, vEcho.getPeakCount());
		// Echo-dynamic X of column C: the largest |pixel| of the column. By hand, row R = 7 wins (row 8 gives at most
		// exp(-(1.2 / 2.133)^2 / 2) x 10^(3.4/20) = 1.26, row 6 0.932 x 10^(2.8/20) = 1.29, against 0.996 x 10^(3.1/20) = 1.42 for row 7).
		assertEquals(R, hEcho.getSampleIndex(C));
		assertEquals(pixel, hEcho.getValue(C));
		// Echo-dynamic Z of row R: the largest |pixel| of the row, between the hand bounds of the row's pixels.
		long zLo = 0, zHi = 0;
		for (int c = 0; c < PIXEL_X; ++c) {
			// The row's maximum lies between the largest lower bound and the largest upper bound
			// over its columns.
			zLo = Math.max(zLo, swPixel(devicePixel(id, c, R) + NOISE_MIN, R));
			zHi = Math.max(zHi, swPixel(devicePixel(id, c, R) + NOISE_MAX, R));
		}
		int zCol = vEcho.getSampleIndex(R);
		float z = vEcho.getValue(R);
		assertTrue(z >= zLo && z <= zHi, "echo Z " + z + " in [" + zLo + ", " + zHi + "]");
		// The peak's index and its value must point at the same pixel of the image.
		assertEquals(image.getValue(zCol, R), z);
		for (int c = 0; c < PIXEL_X; ++c) {
			assertTrue(Math.abs(image.getValue(c, R)) <= z, "echo Z is the row's maximum");
		}
	}

	/** [lo, hi] of sum_k coef[k] x a[r + (n-1)/2 - k] over intervals a (the HPDP FIR; rows r - (n-1)/2 .. r + (n-1)/2 inside the column). */
	private static double[] fir(double[][] a, float[] coef, int r) {
		double lo = 0, hi = 0;
		for (int k = 0; k < coef.length; ++k) {
			// With three coefficients, k = 0 takes row r + 1 and k = 2 takes row r - 1; rows
			// outside the column throw ArrayIndexOutOfBounds.
			double[] x = a[r + (coef.length - 1) / 2 - k];
			// This is an interval product: a negative coefficient swaps which end gives the
			// minimum.
			lo += Math.min(coef[k] * x[0], coef[k] * x[1]);
			hi += Math.max(coef[k] * x[0], coef[k] * x[1]);
		}
		return new double[]{lo, hi};
	}

	/**
	 * Salvo 1, pixel (C, R): device pixels of rows R-2..R+2 (intervals over the noise), envelope sqrt(a^2 + h^2) with h
	 * the FIR {0.5, 0, -0.5}, then high-pass {-0.25, 1, -0.25}, then the post gain.
	 */
	private static void checkFilteredSalvo(int id, IFrameExtractor.IImageData image) {
		double[][] a = new double[PIXEL_Z][];
		for (int r = 0; r < PIXEL_Z; ++r) {
			int p = devicePixel(id, C, r);
			a[r] = new double[]{p + NOISE_MIN, p + NOISE_MAX};
		}
		double[][] e = new double[PIXEL_Z][];
		// The high-pass at R needs the envelope only at rows R - 1..R + 1, and each envelope needs
		// device rows one step further out, R - 2..R + 2.
		for (int r = R - 1; r <= R + 1; ++r) {
			double[] h = fir(a, new float[]{0.5f, 0f, -0.5f}, r);
			// When the interval of h contains 0, the smallest |h| is 0, not the smaller end.
			double hMin = h[0] <= 0 && h[1] >= 0 ? 0 : Math.min(Math.abs(h[0]), Math.abs(h[1]));
			double hMax = Math.max(Math.abs(h[0]), Math.abs(h[1]));
			e[r] = new double[]{Math.hypot(a[r][0], hMin), Math.hypot(a[r][1], hMax)};
		}
		double[] y = fir(e, new float[]{-0.25f, 1f, -0.25f}, R);
		double gain = Math.pow(10, POST_GAIN_DB / 20);
		// Salvo 1 has no TCG, so only the post gain applies here.
		long lo = Math.round(y[0] * gain), hi = Math.round(y[1] * gain);
		float pixel = image.getValue(C, R);
		assertTrue(pixel >= lo && pixel <= hi, "SW pixel " + pixel + " in [" + lo + ", " + hi + "]");
	}

	// A TFM recording -----------------------------------------------------------------------------------------------

	/**
	 * Without echo-dynamic arrays the SW frame (430 bytes) is smaller than the FW frame (440): the recording must
	 * still read back frame by frame. With them (542 bytes) it is larger.
	 */
	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void recordingSavesTheRebuiltFramesAndReadsThemBack(boolean echoDynamic) throws IOException {
		open(EnumPlatform.GEKKO, EnumFirmwareCategory.TFM);
		FullSettingsDataGeneric settings = postProcessedSettings(4);
		// This drops the filtered salvo, so the frame sizes asserted below belong to salvo 0
		// alone.
		settings.salvoes.remove(1);
		SalvoTFM salvo = (SalvoTFM) settings.salvoes.get(0);
		salvo.isEchoDynXEnabled = echoDynamic;
		salvo.isEchoDynZEnabled = echoDynamic;
		platform.getSettingsGenerator().configure(settings);
		IAcquisitionInformationEx acquisitionInformation = platform.getSettingsGenerator().getAcquisitionInformation();
		assertEquals(440, acquisitionInformation.getFrameFwSize());
		assertEquals(echoDynamic ? 542 : 430, acquisitionInformation.getFrameSwSize());

		IAcquisitionEngine engine = platform.getAcquisitionEngine();
		engine.start(EAcquisitionMode.RECORDING);
		List<Integer> marked = HalTestSupport.markLossless(engine, 4);
		engine.stop();
		File file = tmp.resolve("tfm.capture_acq").toFile();
		engine.saveAcquisitionFile(file);

		try (IFrameAccess access = platform.openDataFile(file)) {
			assertEquals(12, access.getFrameVersion());
			List<Integer> ids = new ArrayList<>();
			for (int i = 0; i < access.getAvailableFrameCount(); ++i) {
				ids.add(access.getAvailableFrameId(i));
			}
			// The file holds exactly the marked frames, in the order they were marked.
			assertEquals(marked, ids);
			IFrameInfo info = access.getFrameInfo();
			assertEquals(Set.of(0), info.getDataIds(0));
			assertEquals(echoDynamic, info.hasHEchoData(0, 0));
			IFrameExtractor extractor = access.createFrameExtractor();
			for (int id : ids) {
				assertEquals(acquisitionInformation.getFrameSwSize(), info.getFrameSize(id));
				// The buffer is sized from the file's own frame info, which must equal the SW size
				// asserted above rather than the FW size.
				ByteBuffer frame = access.allocateBuffer((int) info.getFrameSize(id)).order(ByteOrder.nativeOrder());
				access.readFrame(id, frame);
				View view = (address, size) -> HalTestSupport.slice(frame, address, size);
				if (echoDynamic) {
					// The expected pixel depends on the frame id through the sin term, so the ids
					// read back must be the device's own ids.
					checkTcgSalvo(id, info, extractor, view);
				} else {
					IFrameExtractor.IImageData image = extractor.extractImageData(
							view.get(info.getImageDataAddress(id, 0, 0), info.getImageDataSize(id, 0, 0)), 0, 0);
					int base = devicePixel(id, C, R);
					float pixel = image.getValue(C, R);
					assertTrue(pixel >= swPixel(base + NOISE_MIN, R) && pixel <= swPixel(base + NOISE_MAX, R), "frame " + id + " pixel " + pixel);
				}
			}
		}
	}

	/** Salamander also takes MUX_32x128 (besides its MUX_64x128 of the other tests): TFM works on it. */
	@Test
	void salamanderAcquiresTfmOnA32x128Mux() {
		platform = HalTestSupport.createPlatform(EnumPlatform.SALAMANDER, EnumMuxUS.MUX_32x128, tmp);
		assertEquals(EnumMuxUS.MUX_32x128, platform.getMuxUS());
		platform.selectFirmware(EnumFirmwareCategory.TFM);
		platform.openFirmware();
		platform.getSettingsGenerator().configure(TfmSettings.settings(TfmSettings.salvo(0, 4)));
		IAcquisitionEngine engine = platform.getAcquisitionEngine();
		engine.start(EAcquisitionMode.VISUALIZATION);
		IFrame frame = HalTestSupport.lockVisualization(engine);
		assertNotNull(frame, "a visualization frame");
		try {
			int id = engine.getVisualizationLockedFrameId();
			IFrameExtractor.IImageData image = image(frame, id, engine.getVisualizationLockedFrameInfo(), engine.getVisualizationLockedFrameExtractor(), 0);
			assertEquals(PIXEL_X, image.getColumnCount());
			assertEquals(PIXEL_Z, image.getRowCount());
		} finally {
			engine.unlockVisualizationData();
			engine.stop();
		}
	}

	// ATFM ----------------------------------------------------------------------------------------------------------

	@ParameterizedTest
	@EnumSource(value = EnumPlatform.class, names = {"GEKKO", "SALAMANDER"})
	void atfmAcquiresAndRecords(EnumPlatform which) throws IOException {
		open(which, EnumFirmwareCategory.ATFM);
		platform.getSettingsGenerator().configure(TfmSettings.atfm(8));
		// ATFM frames are checked at the FW size; checkAtfm asserts that the frame info reports
		// the same size.
		int frameSize = platform.getSettingsGenerator().getAcquisitionInformation().getFrameFwSize();
		IAcquisitionEngine engine = platform.getAcquisitionEngine();

		engine.start(EAcquisitionMode.VISUALIZATION);
		IFrame frame = HalTestSupport.lockVisualization(engine);
		assertNotNull(frame, "a visualization frame");
		try {
			int id = engine.getVisualizationLockedFrameId();
			checkAtfm(id, engine.getVisualizationLockedFrameInfo(), engine.getVisualizationLockedFrameExtractor(), frame::getBufferView, frameSize);
		} finally {
			engine.unlockVisualizationData();
			engine.stop();
		}

		engine.start(EAcquisitionMode.RECORDING);
		List<Integer> marked = HalTestSupport.markLossless(engine, 3);
		engine.stop();
		File file = tmp.resolve("atfm.capture_acq").toFile();
		engine.saveAcquisitionFile(file);
		try (IFrameAccess access = platform.openDataFile(file)) {
			assertEquals(marked.size(), access.getAvailableFrameCount());
			// Only the last recorded frame is read and checked, and its id must be the last one
			// marked.
			int last = access.getAvailableFrameId(marked.size() - 1);
			assertEquals(marked.get(marked.size() - 1), last);
			ByteBuffer buffer = access.allocateBuffer(frameSize).order(ByteOrder.nativeOrder());
			access.readFrame(last, buffer);
			checkAtfm(last, access.getFrameInfo(), access.createFrameExtractor(), (address, size) -> HalTestSupport.slice(buffer, address, size), frameSize);
		}
	}

	/**
	 * The ATFM frame the device writes for 10 x 10 zones (stubs/native/Dispatcher.c, atfm_slot): profile image with
	 * the interface at row 0.3 x 10 = 3 (30000 + noise there), specimen image with its reflector at (5, 5) (20000 +
	 * noise), and the specimen's echo-dynamic X of column 5: 20000 at row 5.
	 */
	private static void checkAtfm(int id, IFrameInfo info, IFrameExtractor extractor, View view, int frameSize) {
		int profile = CaptureFrameInfo.ATFM_PROFIL_GATE_ID, specimen = CaptureFrameInfo.ATFM_SPECIMEN_GATE_ID;
		assertEquals(frameSize, info.getFrameSize(id));
		assertEquals(Set.of(0), info.getSalvoIds());
		assertEquals(Set.of(profile, specimen), info.getDataIds(0));
		// The extractor hands back one reused image object: read each image before extracting the next.
		IFrameExtractor.IImageData image = extractor.extractImageData(view.get(info.getImageDataAddress(id, 0, profile), info.getImageDataSize(id, 0, profile)), 0, profile);
		assertEquals(10, image.getColumnCount());
		assertEquals(10, image.getRowCount());
		// The interface sits at row 3; column 4 holds 30000 plus device noise of 0 to 60.
		assertTrue(image.getValue(4, 3) >= 30000 && image.getValue(4, 3) <= 30060, "profile interface " + image.getValue(4, 3));
		image = extractor.extractImageData(view.get(info.getImageDataAddress(id, 0, specimen), info.getImageDataSize(id, 0, specimen)), 0, specimen);
		assertEquals(10, image.getColumnCount());
		assertEquals(10, image.getRowCount());
		assertTrue(image.getValue(5, 5) >= 20000 && image.getValue(5, 5) <= 20060, "specimen reflector " + image.getValue(5, 5));
		IFrameExtractor.IEchoData hEcho = extractor.extractHEchoData(view.get(info.getHEchoDataAddress(id, 0, specimen), info.getHEchoDataSize(id, 0, specimen)), 0, specimen);
		assertEquals(10, hEcho.getPeakCount());
		// The echo-dynamic value is compared exactly, with no allowance for noise.
		assertEquals(20000f, hEcho.getValue(5));
		assertEquals(5, hEcho.getSampleIndex(5));
	}

	// Mistakes the TFM generators refuse ----------------------------------------------------------------------------

	@Test
	void conventionalTransducerInATfmSalvoIsRefused() {
		open(EnumPlatform.GEKKO, EnumFirmwareCategory.TFM);
		SalvoTFM salvo = TfmSettings.salvo(0, 4);
		((TransducerReception) salvo.transducerReception).isPhasedArray = false;
		HALSettingsGeneratorDataInvalidException e = assertThrows(HALSettingsGeneratorDataInvalidException.class,
				() -> platform.getSettingsGenerator().configure(TfmSettings.settings(salvo)));
		assertTrue(e.getMessage().contains("Conventional transducer not supported"), e.getMessage());
		// After a refusal, the same generator still accepts valid settings and gives the usual
		// 440-byte FW frame.
		platform.getSettingsGenerator().configure(TfmSettings.settings(TfmSettings.salvo(0, 4)));  // still usable
		assertEquals(440, platform.getSettingsGenerator().getAcquisitionInformation().getFrameFwSize());
	}

	/**
	 * Receiving at once on channel 0 and on the channel of the same MUX entry (16 on Mantis, 64 on Salamander): the
	 * MUX generator splits each timeslot in two, one per MUX group, and the image stays one per salvo.
	 */
	@ParameterizedTest
	@EnumSource(value = EnumPlatform.class, names = {"MANTIS", "SALAMANDER"})
	void receptionOnOneMuxEntryTwiceIsSplitIntoTimeslots(EnumPlatform which) throws IOException {
		open(which, EnumFirmwareCategory.TFM);
		int rxMux = platform.getProperties().getCountOfPAChannelReceptionMax();
		SalvoTFM salvo = TfmSettings.salvo(0, 2);
		TransducerReception reception = (TransducerReception) salvo.transducerReception;
		reception.activeChannels.remove(1);
		// Channel rxMux folds onto MUX entry 0, the same entry as channel 0, so the two receptions
		// need different MUX selections.
		reception.activeChannels.add(rxMux);
		for (ITimeslotTFM t : salvo.timeslots) {
			TimeslotTFM timeslot = (TimeslotTFM) t;
			timeslot.receptionActiveChannels.remove(1);
			timeslot.receptionActiveChannels.add(rxMux);
			// The moved channel takes over channel 1's TOF grid, index 1.
			timeslot.receptionTofGridIndices.put(rxMux, 1);
		}
		platform.getSettingsGenerator().configure(TfmSettings.settings(salvo));

		File export = Files.createDirectories(tmp.resolve("export")).toFile();
		platform.getSettingsGenerator().exportSettings(export);
		Map<String, List<Long>> reg = registers(new File(export, "HAL_settings.txt"));
		// Two emitters times two MUX groups gives four timeslots where the plain salvo has two.
		assertEquals(List.of(4L), reg.get("sq_time_slot_number"));
		for (int t = 0; t < 4; ++t) {
			// Timeslots 0 and 1 select channel 0 and timeslots 2 and 3 select rxMux; within each
			// half, emission alternates between channels 0 and 1.
			assertEquals(Set.of(t < 2 ? 0 : rxMux), bits(reg, "pg_mux_ch", t), "MUX selection, timeslot " + t);
			assertEquals(Set.of(0), bits(reg, "sum_activ_ch", t), "MUX entry summed, timeslot " + t);
			assertEquals(Set.of(t % 2), bits(reg, "ftp_tx_activ_ch", t), "emission, timeslot " + t);
			assertEquals(3L, reg.get("nbr_seq_ftp").get(t), "one TFM sequence of 4 timeslots");
		}

		IAcquisitionEngine engine = platform.getAcquisitionEngine();
		engine.start(EAcquisitionMode.VISUALIZATION);
		IFrame frame = HalTestSupport.lockVisualization(engine);
		assertNotNull(frame, "a visualization frame");
		try {
			int id = engine.getVisualizationLockedFrameId();
			IFrameInfo info = engine.getVisualizationLockedFrameInfo();
			assertEquals(Set.of(0), info.getSalvoIds());
			IFrameExtractor.IImageData image = image(frame, id, info, engine.getVisualizationLockedFrameExtractor(), 0);
			assertEquals(PIXEL_X, image.getColumnCount());
			assertEquals(PIXEL_Z, image.getRowCount());
		} finally {
			engine.unlockVisualizationData();
			engine.stop();
		}
	}
}
