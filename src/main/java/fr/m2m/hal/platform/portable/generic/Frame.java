/*
 * Holds a frame buffer and hands out byte-range views of it that keep its byte order.
 * getBufferView needs setBuffer to have been called first with a non-null buffer.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.IFrame;

import java.nio.ByteBuffer;

public class Frame implements IFrame {
	private ByteBuffer buffer;
	private ByteBuffer bufferSrc;

	public void setBuffer(final ByteBuffer buffer) {
		if (buffer == null) {
			this.buffer = null;
			this.bufferSrc = null;
		} else {
			this.bufferSrc = buffer;
			// The slice starts at the source's current position and is read-only, so callers of
			// getBuffer cannot write through it.
			this.buffer = buffer.asReadOnlyBuffer().slice();
			// A slice of a ByteBuffer is always big-endian, so the source's byte order is copied
			// back.
			this.buffer.order(buffer.order());
		}
	}

	public ByteBuffer getBuffer() {
		return this.buffer;
	}

	public ByteBuffer getBufferSrc() {
		return this.bufferSrc;
	}

	@Override
	public ByteBuffer getBufferView(final long address, final int size) {
		// Narrow the [position,limit[ interval, slice it, then reset the interval.
		this.buffer.position((int) address);
		this.buffer.limit((int) (address + size));
		final ByteBuffer view = this.buffer.slice();
		this.buffer.clear();/* Interval reset. */

		/* Same endianness. */
		view.order(this.buffer.order());
		return view;
	}
}
