package fr.m2m.tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TFM post-processing engine, in plain Java: rebuilds the SW image of a TFM salvo from the firmware image.
 * <p>
 * Contexts are kept by id (0 means "none"). {@link #HPDP_ProcessTFM} reads the FW pixels (int16, little-endian,
 * pixel (x,z) at {@code srcOff + 2*(x + z*X)}) and applies, in order: TCG (dB, per column curve, linear over depth),
 * envelope {@code sqrt(a^2 + hilbert(a)^2)} (FIR along Z), column high-pass FIR along Z, post-processing gain
 * (dB), rounding and saturation to int16. It then writes, from {@code dstOff}, the blocks that
 * {@code ImageCharacterizerV12} reads: [format 5][X*Z pixels] (if pixel data is on), [5][X amplitudes][5][X row
 * indexes] (echo-dynamic X), [5][Z amplitudes][5][Z column indexes] (echo-dynamic Z).
 */
public final class HighPerformanceDataProcessing {

    private static final short FORMAT_INT16 = 5; // EDataFormat.INT16 index
    /**
     * Ids start at 1, so 0 is never issued and can mean "no context".
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    /**
     * TCG and working contexts share this map and id space; each lookup checks the type, so an id
     * of the other kind counts as unknown.
     */
    private static final Map<Long, Object> CONTEXTS = new ConcurrentHashMap<>();
    /**
     * Initialize calls not yet matched by Terminate, guarded by the class lock.
     */
    private static int users;

    private HighPerformanceDataProcessing() {
    }

    /** TCG: one curve per column from firstColumn; columns outside use the nearest curve. */
    private static final class TcgContext {
        final int firstColumn;
        final double dt;
        final double[] gainOffset;
        final double[][] gains;
        final double[][] times;

        TcgContext(int firstColumn, int curveCount, double dt) {
            this.firstColumn = firstColumn;
            this.dt = dt;
            // A negative curve count gives no curves, so a working context built on it applies no
            // TCG.
            this.gainOffset = new double[Math.max(0, curveCount)];
            this.gains = new double[gainOffset.length][];
            this.times = new double[gainOffset.length][];
        }

        /** Gain in dB of curve k at time t (from the first point): linear between points, held past the ends. */
        double gainDb(int k, double t) {
            // A curve never set, or set with no points, gives 0 dB; its gain offset is not added
            // either.
            double[] g = gains[k], tt = times[k];
            if (g == null || g.length == 0) {
                return 0;
            }
            // Default for t past the last point: the last gain is held.
            double v = g[g.length - 1];
            if (t <= tt[0]) {
                v = g[0];
            } else {
                for (int i = 0; i + 1 < g.length; i++) {
                    if (t < tt[i + 1]) {
                        double span = tt[i + 1] - tt[i];
                        // Equal times would divide by zero, so the later gain is taken. Example:
                        // points (0 us, 0 dB) and (10 us, 20 dB) give 10 dB at 5 us.
                        v = span > 0 ? g[i] + (g[i + 1] - g[i]) * (t - tt[i]) / span : g[i + 1];
                        break;
                    }
                }
            }
            return gainOffset[k] + v;
        }
    }

    private static final class WorkingContext {
        final int x, z, envMode, envAlgo, filterMode, echoDynMode;
        final float[] envCoef, filterCoef;
        final double numGainDb, numGainLin;
        final long tcgId;
        final TcgContext tcg;
        final double[][] tcgLin; // [column][row] linear factor, null when no TCG

        WorkingContext(int x, int z, int envMode, int envAlgo, float[] envCoef, int filterMode, float[] filterCoef,
                int echoDynMode, double numGainDb, long tcgId) {
            this.x = x;
            this.z = z;
            this.envMode = envMode;
            this.envAlgo = envAlgo;
            // Coefficients are copied, so later changes to the caller's arrays do not reach this
            // context.
            this.envCoef = envCoef == null ? new float[0] : envCoef.clone();
            this.filterMode = filterMode;
            this.filterCoef = filterCoef == null ? new float[0] : filterCoef.clone();
            this.echoDynMode = echoDynMode;
            this.numGainDb = numGainDb;
            // dB to amplitude factor: 20 dB gives 10, 6 dB about 2.
            this.numGainLin = Math.pow(10, numGainDb / 20);
            this.tcgId = tcgId;
            // The TCG table is built once, here: curves must be set on the TCG context before this
            // working context is created.
            Object o = tcgId == 0 ? null : CONTEXTS.get(tcgId);
            this.tcg = o instanceof TcgContext ? (TcgContext) o : null;
            if (tcg == null || tcg.gains.length == 0) {
                tcgLin = null;
                return;
            }
            tcgLin = new double[x][z];
            // Row r stands for time r * dt from the curve start; a non-positive dt falls back to
            // one time unit per row.
            double step = tcg.dt > 0 ? tcg.dt : 1;
            for (int c = 0; c < x; c++) {
                // Column c uses curve c - firstColumn, clamped to the first and last curve.
                // Example: firstColumn 10 and 4 curves: columns 0 to 10 use curve 0, column 12
                // curve 2, columns 13 and up curve 3.
                int k = Math.min(Math.max(c - tcg.firstColumn, 0), tcg.gains.length - 1);
                for (int r = 0; r < z; r++) {
                    tcgLin[c][r] = Math.pow(10, tcg.gainDb(k, r * step) / 20);
                }
            }
        }
    }

    public static synchronized void HPDP_Initialize() {
        // Each call must be matched by HPDP_Terminate; contexts survive until the last one.
        users++;
    }

    public static synchronized void HPDP_Terminate() {
        // Extra Terminate calls are clamped at zero; the last user's call drops every context, so
        // ids still held become unknown.
        if (--users <= 0) {
            users = 0;
            CONTEXTS.clear();
        }
    }

    public static long HPDP_CreateTCGContext(int firstColumn, int curveCount, double dt) {
        // Ids are never reused while the class is loaded.
        long id = NEXT_ID.getAndIncrement();
        CONTEXTS.put(id, new TcgContext(firstColumn, curveCount, dt));
        return id;
    }

    /** pts: nPts x (double gain dB, double t - t0), native order, read by absolute index (its position is ignored). */
    public static boolean HPDP_SetTCGContextCurve(long ctx, int curveIdx, double gainOffset, int nPts, ByteBuffer pts) {
        Object o = CONTEXTS.get(ctx);
        if (!(o instanceof TcgContext) || curveIdx < 0 || curveIdx >= ((TcgContext) o).gains.length || nPts < 0) {
            return false;
        }
        TcgContext tcg = (TcgContext) o;
        // Each point takes 16 bytes, gain then time. A buffer shorter than 16 * nPts bytes throws
        // IndexOutOfBoundsException before the curve is touched.
        ByteBuffer b = pts.duplicate().order(ByteOrder.nativeOrder());
        double[] g = new double[nPts], t = new double[nPts];
        for (int i = 0; i < nPts; i++) {
            g[i] = b.getDouble(16 * i);
            t[i] = b.getDouble(16 * i + 8);
        }
        // The offset and both arrays are replaced together under the context lock.
        synchronized (tcg) {
            tcg.gainOffset[curveIdx] = gainOffset;
            tcg.gains[curveIdx] = g;
            tcg.times[curveIdx] = t;
        }
        return true;
    }

    public static long HPDP_CreateWorkingTFMContext(int pixelX, int pixelY, int envMode, int envAlgo, float[] envCoef,
            int filterMode, float[] colHighPassCoef, int echoDynMode, double numGain, long tcgCtx) {
        long id = NEXT_ID.getAndIncrement();
        // A tcgCtx of 0, unknown or not a TCG context gives a working context with no TCG.
        CONTEXTS.put(id, new WorkingContext(pixelX, pixelY, envMode, envAlgo, envCoef, filterMode, colHighPassCoef,
                echoDynMode, numGain, tcgCtx));
        return id;
    }

    public static boolean HPDP_DeleteTCGContext(long ctx) {
        // An id of the other kind returns false and stays in place.
        return CONTEXTS.get(ctx) instanceof TcgContext && CONTEXTS.remove(ctx) != null;
    }

    public static boolean HPDP_DeleteWorkingContext(long ctx) {
        return CONTEXTS.get(ctx) instanceof WorkingContext && CONTEXTS.remove(ctx) != null;
    }

    /** y[r] = sum_k c[k] * a[r + (N-1)/2 - k], samples outside the column taken as 0. */
    private static double[] fir(double[] a, float[] c) {
        double[] y = new double[a.length];
        // Centre tap: with 5 coefficients c0 is 2, so y[r] uses a[r+2] down to a[r-2]; with an
        // even count the centre rounds down.
        int c0 = (c.length - 1) / 2;
        for (int r = 0; r < a.length; r++) {
            double s = 0;
            for (int k = 0; k < c.length; k++) {
                int i = r + c0 - k;
                // Zero padding at both ends, so edge rows get fewer taps.
                if (i >= 0 && i < a.length) {
                    s += c[k] * a[i];
                }
            }
            y[r] = s;
        }
        return y;
    }

    /**
     * Processes one TFM image. srcOff points at the first FW pixel (just past its format short); the SW blocks are
     * written from dstOff (absolute puts, positions untouched). Returns the bytes written, -1 for an unknown context.
     */
    public static int HPDP_ProcessTFM(long ctx, ByteBuffer fwDataSlotView, int srcOff, ByteBuffer frameSW, int dstOff) {
        Object o = CONTEXTS.get(ctx);
        if (!(o instanceof WorkingContext)) {
            return -1;
        }
        WorkingContext w = (WorkingContext) o;
        int nx = w.x, nz = w.z;
        ByteBuffer src = fwDataSlotView.duplicate().order(ByteOrder.LITTLE_ENDIAN); // frames are little-endian
        // Reads are absolute on a duplicate, so the caller's position and byte order are left as
        // they were.
        short[] out = new short[nx * nz];
        double[] col = new double[nz];
        // Envelope and high-pass run only with a non-zero mode and at least one coefficient.
        boolean env = w.envMode != 0 && w.envCoef.length > 0;
        boolean hp = w.filterMode != 0 && w.filterCoef.length > 0;
        for (int c = 0; c < nx; c++) {
            for (int r = 0; r < nz; r++) {
                // FW pixels are row-major (x + z*X), so a column is read with a stride of 2*nx
                // bytes; TCG comes before any filter.
                col[r] = src.getShort(srcOff + 2 * (c + r * nx)) * (w.tcgLin == null ? 1 : w.tcgLin[c][r]);
            }
            double[] a = col;
            if (env) {
                // h is the envelope FIR output used as the Hilbert part. Example: a 3 and h 4 give
                // an envelope of 5.
                double[] h = fir(a, w.envCoef);
                double[] e = new double[nz];
                for (int r = 0; r < nz; r++) {
                    e[r] = Math.sqrt(a[r] * a[r] + h[r] * h[r]);
                }
                a = e;
            }
            if (hp) {
                // With both on, the high-pass filters the envelope, not the raw column.
                a = fir(a, w.filterCoef);
            }
            for (int r = 0; r < nz; r++) {
                // Gain comes last, then rounding and clamping to int16: 40000 becomes 32767,
                // -40000 becomes -32768.
                long v = Math.round(a[r] * w.numGainLin);
                out[c + r * nx] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            }
        }
        // Bit 0 asks for the echo-dynamic X blocks, bit 1 for Z.
        boolean echoX = (w.echoDynMode & 1) != 0, echoZ = (w.echoDynMode & 2) != 0;
        // The API carries no pixel-data flag: take it from the image header the caller wrote just before dstOff
        // (cols, rows, flags, 2-byte statistics); when that header is not recognised, the pixel block is written.
        boolean pixels = true;
        // The header is trusted only when its columns, rows and flag bits 1-2 match this context;
        // its bit 0 then decides whether pixels are written.
        if (dstOff >= 8 && frameSW.getShort(dstOff - 8) == nx && frameSW.getShort(dstOff - 6) == nz
                && ((frameSW.getShort(dstOff - 4) >> 1) & 3) == (w.echoDynMode & 3)) {
            pixels = (frameSW.getShort(dstOff - 4) & 1) != 0;
        }
        // Blocks are packed back to back in this order, each starting where the previous one
        // ended.
        int p = dstOff;
        if (pixels) {
            frameSW.putShort(p, FORMAT_INT16);
            p += 2;
            for (short v : out) {
                frameSW.putShort(p, v);
                p += 2;
            }
        }
        if (echoX) { // per column: max |pixel| over the rows, and its row
            p = putEcho(frameSW, p, out, nx, nz, nx, 1);
        }
        if (echoZ) { // per row: max |pixel| over the columns, and its column
            p = putEcho(frameSW, p, out, nz, nx, 1, nx);
        }
        // Example: a 4x3 image with pixels and both echo modes writes 26 + 20 + 16 = 62 bytes.
        return p - dstOff;
    }

    /** For each of n lines (start i*lineStep), scans m pixels (step scanStep): [5][n amplitudes][5][n indexes]. */
    private static int putEcho(ByteBuffer dst, int p, short[] img, int n, int m, int scanStep, int lineStep) {
        // The index block starts right after the format short and the n amplitudes.
        int idxPos = p + 2 + 2 * n;
        dst.putShort(p, FORMAT_INT16);
        dst.putShort(idxPos, FORMAT_INT16);
        for (int i = 0; i < n; i++) {
            // best starts below any |pixel|, so an all-zero line reports index 0; ties keep the
            // first index.
            int best = -1, bestIdx = 0;
            for (int j = 0; j < m; j++) {
                // Math.abs of -32768 is 32768, above Short.MAX_VALUE; the clamp below stores it as
                // 32767.
                int v = Math.abs(img[i * lineStep + j * scanStep]);
                if (v > best) {
                    best = v;
                    bestIdx = j;
                }
            }
            dst.putShort(p + 2 + 2 * i, (short) Math.min(Math.max(best, 0), Short.MAX_VALUE));
            dst.putShort(idxPos + 2 + 2 * i, (short) bestIdx);
        }
        return idxPos + 2 + 2 * n;
    }

    /** Writes the working context's parameters (and its TCG curves) to the named file, as text. */
    public static boolean HPDP_ExportWorkingTFMContext(long ctx, String file) {
        Object o = CONTEXTS.get(ctx);
        if (!(o instanceof WorkingContext) || file == null) {
            return false;
        }
        WorkingContext w = (WorkingContext) o;
        try {
            Path path = Paths.get(file);
            // Missing parent folders are created; a bare file name has no parent.
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(path, StandardCharsets.UTF_8))) {
                out.println("workingContextId=" + ctx);
                out.println("pixelX=" + w.x);
                out.println("pixelZ=" + w.z);
                out.println("envelopeMode=" + w.envMode);
                out.println("envelopeAlgo=" + w.envAlgo);
                out.println("envelopeCoef=" + Arrays.toString(w.envCoef));
                out.println("filterMode=" + w.filterMode);
                out.println("columnHighPassCoef=" + Arrays.toString(w.filterCoef));
                out.println("echoDynMode=" + w.echoDynMode + " (X=" + ((w.echoDynMode & 1) != 0) + ", Z="
                        + ((w.echoDynMode & 2) != 0) + ")");
                out.println("numGainDb=" + w.numGainDb);
                out.println("numGainLinear=" + w.numGainLin);
                out.println("tcgContextId=" + w.tcgId);
                // TCG lines appear only if a TCG context was found at creation; they show its
                // current curves, which may differ from the table in use.
                if (w.tcg != null) {
                    out.println("tcgFirstColumn=" + w.tcg.firstColumn);
                    out.println("tcgCurveCount=" + w.tcg.gains.length);
                    out.println("tcgDt=" + w.tcg.dt);
                    for (int k = 0; k < w.tcg.gains.length; k++) {
                        out.println("tcgCurve" + k + ".gainOffset=" + w.tcg.gainOffset[k]);
                        out.println("tcgCurve" + k + ".gainDb=" + Arrays.toString(w.tcg.gains[k]));
                        out.println("tcgCurve" + k + ".time=" + Arrays.toString(w.tcg.times[k]));
                    }
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
