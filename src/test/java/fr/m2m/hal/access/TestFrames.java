package fr.m2m.hal.access;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Builds little-endian raw frames (version 12 and version 6 layouts) and data files made of them.
 * Every frame holds 1 salvo of 1 GATE shot with a peak gate (id 1: start 10, sample index 42, value 1234)
 * and a signal gate (id 2, compression 1: samples 100, -200, 300, -400); coder[3] gives a 5 s timer.
 */
final class TestFrames {

	/**
	 * First int of every frame; clearing its first byte gets a file refused.
	 */
	static final int MAGIC = 0xFFCEACEA;
	static final short[] SAMPLES = {100, -200, 300, -400};

	/** Which frame to build. */
	enum Kind {
		/** v12, gate shot, 160 bytes. */
		V12,
		/** v12 with the saturation blocks (gate id 32 instead of 2), 176 bytes. */
		V12_SATURATION,
		/** v12 with an FMC slot of 1 shot, 1 channel of the 4 samples, 216 bytes. */
		V12_FMC,
		/** v6, gate shot, 192 bytes. */
		V6
	}

	private final ByteBuffer b;

	private TestFrames(int size) {
		// Little-endian whatever the platform; slice gives the readers native order.
		b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private TestFrames i(int at, int v) {
		b.putInt(at, v);
		return this;
	}

	private TestFrames s(int at, int... values) {
		for (int k = 0; k < values.length; k++) b.putShort(at + 2 * k, (short) values[k]);
		return this;
	}

	private TestFrames bytes(int at, int... values) {
		for (int k = 0; k < values.length; k++) b.put(at + k, (byte) values[k]);
		return this;
	}

	/** One frame of this kind with this frame id. */
	static byte[] frame(Kind kind, int frameId) {
		return kind == Kind.V6 ? v6(frameId) : v12(kind, frameId);
	}

	private static byte[] v12(Kind kind, int frameId) {
		boolean sat = kind == Kind.V12_SATURATION;
		boolean fmc = kind == Kind.V12_FMC;
		int extra = sat ? 10 : 0;                       // 8 bytes of channel bits + 2 of sample bits
		// The footer is at 150, at 160 with the saturation block, and at 208 after the FMC slot.
		int footer = 150 + extra + (fmc ? 58 : 0);
		// Padding after the 6 footer bytes: 4 bytes plain, 10 with saturation, 2 with FMC.
		int size = sat ? 176 : fmc ? 216 : 160;
		TestFrames f = new TestFrames(size);
		// header
		f.i(0, MAGIC).i(4, size).s(10, 12).s(12, 1, 0).i(16, frameId).i(32, 5000)
				.i(44, 76).i(48, 74 + extra).i(68, footer).i(72, 10);
		// data slot: 1 shot, 1 salvo ending at shot 1, saturation flag
		f.s(76, 1).bytes(78, 1, 1).s(80, 1).s(82, sat ? 1 : 0);
		// GATE shot: 4 samples, gains 10 / 2.5 / 0 dB (x100), type 0, 2 gates
		f.s(84, 0, 4).i(88, 1000).i(92, 250).i(96, 0).s(100, 0).s(106, 2);
		// peak gate id 1, synchronized: start 10, length 100, sample index 42, value 1234
		f.s(108, 0, 1, 0, 1).s(116, 10, 100, 42, 1234);
		// signal gate (id 2, or 32 with saturation), compression 1: start 5, 4 samples of INT16 (format 5)
		f.s(124, 0, sat ? 32 : 2, 1, 0).s(132, 5, 4, 0, 5).s(140, SAMPLES[0], SAMPLES[1], SAMPLES[2], SAMPLES[3]);
		if (sat) f.i(148, 0b101).s(156, 0b10);           // channels 0 and 2, sample 1 saturated
		f.s(148 + extra, 0x8064);                       // shot statistics: HV on, 100 us
		if (fmc) {
			// Header ints 52 and 56 give the FMC slot's address and size; 150 + 58 = 208 is where
			// the footer goes.
			f.i(52, 150).i(56, 58);
			// FMC slot: 1 shot, 1 max salvo, type 0, salvo end 1, no saturation
			f.s(150, 1).bytes(152, 1, 0).s(154, 1).s(156, 0);
			// FMC shot: 4 samples, gains, type 3, 1 channel
			f.s(158, 0, 4).i(162, 1000).s(174, 3, 1);
			// channel 0: type, size, then a v12 signal gate (id 5) with the samples, then its statistics
			f.s(178, 0, 30).s(182, 0, 5, 1, 0).s(190, 0, 4, 0, 5)
					.s(198, SAMPLES[0], SAMPLES[1], SAMPLES[2], SAMPLES[3]).s(206, 0x8001);
		}
		// footer: 2500 us, end marker, zero padding
		f.i(footer, 2500).s(footer + 4, 0xCEAC);
		return f.b.array();
	}

	private static byte[] v6(int frameId) {
		TestFrames f = new TestFrames(192);
		// header (100 bytes): short frame id, 5 coders at 14 (timer = coder[3] / 1e6), data slot 100/86
		f.i(0, MAGIC).i(4, 192).s(8, frameId).s(10, 6).s(12, 1).i(26, 5_000_000).i(66, 100).i(70, 86);
		// data slot: 1 shot, 16 inclusive last-shot indexes (salvo 0 ends at shot 0), no saturation
		f.s(100, 1).s(102, 0).s(134, 0);
		// GATE shot: 4 samples, type 0, 2 gates
		f.s(136, 0, 4, 0).s(146, 2);
		// Peak gate as in v12, 40 bytes further on: values at 156 instead of 116.
		f.s(148, 0, 1, 0, 1).s(156, 10, 100, 42, 1234);
		// signal gate: start, length, depth, then the samples
		f.s(164, 0, 2, 1, 0).s(172, 5, 4, 0).s(178, SAMPLES[0], SAMPLES[1], SAMPLES[2], SAMPLES[3]);
		f.s(186, 0xCEAC);
		return f.b.array();
	}

	/** Writes frames of this kind with ids 0..count-1 back to back. */
	static Path writeFile(Path file, Kind kind, int count) throws IOException {
		byte[][] frames = new byte[count][];
		// Each frame's id is its index in the file.
		for (int id = 0; id < count; id++) frames[id] = frame(kind, id);
		return writeFile(file, frames);
	}

	static Path writeFile(Path file, byte[]... frames) throws IOException {
		// Callers pass nested paths such as a/data.bin, whose folders may not exist yet.
		Files.createDirectories(file.getParent());
		try (var out = Files.newOutputStream(file)) {
			for (byte[] frame : frames) out.write(frame);
		}
		return file;
	}

	/** The slice [address, address+size) of a frame, in native order, as {@code Frame.getBufferView} gives it. */
	static ByteBuffer slice(ByteBuffer frame, long address, int size) {
		ByteBuffer view = frame.duplicate();
		// The address counts from index 0, whatever the caller's position and limit; address +
		// size must fit in an int.
		view.clear().position((int) address).limit((int) address + size);
		// The slice is big-endian by default, so the order is set on the slice itself.
		return view.slice().order(ByteOrder.nativeOrder());
	}
}
