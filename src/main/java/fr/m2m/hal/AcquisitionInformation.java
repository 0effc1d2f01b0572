/*
 * Derives frame-level acquisition limits from per-salvo settings, a storage throughput and a
 * trigger. The constructor wraps each salvo's inputs in a SalvoAcquisitionInformation and
 * aggregates shot counts, the minimum PRF and processing durations across salvoes. From those it
 * computes, in order, the processing-limited and storage-limited frame trigger rates, an optimum
 * frame trigger rate and PRF, and then either a minimum PRF or a maximum mechanical speed,
 * depending on the trigger type. All results are fixed at construction, read through getters and
 * laid out by toString as a multi-line report.
 */
package fr.m2m.hal;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

public class AcquisitionInformation implements IAcquisitionInformationEx {

    /**
     * In this class it is only returned and printed; the storage rate calculation uses the SW size
     * through getFrameSize.
     */
    private final int frameFwSize;
    private final int frameSwSize;
    /**
     * One entry per salvo, in input order; its length is what getSalvoCount reports.
     */
    private final SalvoAcquisitionInformation[] salvoAcquisitionInformation;
    private final int shotCount;
    private final double prfShotUTMax;
    private final double processTriggerDuration;
    private final double processTriggerFreqMax;
    private final double processTriggerDurationFromPRF;
    private final double storageSpeedMax;
    private final double storageFrameTriggerFreqMax;
    private final double frameTriggerFreqOptimun;
    private final double prfOptimum;
    private final double prfMin;
    private final ITrigger trigger;

    /**
     * Stays 0.0 unless the trigger is an encoder.
     */
    private double mecanichalSpeedMax;

    /**
     *
     * @param frameFwSize
     * @param frameSwSize
     * @param salvoCount
     * @param shotCountsPerSalvo
     * @param prfShotUTsPerSalvo in Hz
     * @param uTimeProcessTriggersPerSalvo in us
     * @param uTimeProcessTriggersFromPRFsPerSalvo in us
     * @param digitFrequenciesPerSalvo in Hz
     * @param gatesPerSalvo
     * @param storageSpeedMax in Mo/s
     * @param trigger
     * @param platformPrfMinFromHal
     */
    public AcquisitionInformation(
            final int frameFwSize,
            final int frameSwSize,
            final int salvoCount,
            final int[] shotCountsPerSalvo,
            final double[] prfShotUTsPerSalvo,
            final double[] uTimeProcessTriggersPerSalvo,
            final double[] uTimeProcessTriggersFromPRFsPerSalvo,
            final double[] digitFrequenciesPerSalvo,
            final IGate[][] gatesPerSalvo,
            final double storageSpeedMax,
            final ITrigger trigger,
            final double platformPrfMinFromHal) {
        super();

        this.frameFwSize = frameFwSize;
        this.frameSwSize = frameSwSize;
        this.trigger = trigger;

        // Sized from salvoCount, so every per-salvo input array must hold at least salvoCount
        // entries or the loop throws ArrayIndexOutOfBoundsException.
        this.salvoAcquisitionInformation = new SalvoAcquisitionInformation[salvoCount];

        // Frame information
        int shotCount = 0;
        // Starts at the largest double so the first salvo always replaces it; with zero salvoes it
        // stays Double.MAX_VALUE and shotCount stays 0.
        double prfShotUTMax = Double.MAX_VALUE;
        double processTriggerDuration = 0.0;
        double processTriggerDurationFromPRF = 0.0f;
        for(int salvoIdx = 0; salvoIdx < salvoCount; ++salvoIdx) {
            this.salvoAcquisitionInformation[salvoIdx] = new SalvoAcquisitionInformation(
                    shotCountsPerSalvo[salvoIdx],
                    prfShotUTsPerSalvo[salvoIdx],
                    uTimeProcessTriggersPerSalvo[salvoIdx],
                    uTimeProcessTriggersFromPRFsPerSalvo[salvoIdx],
                    digitFrequenciesPerSalvo[salvoIdx],
                    gatesPerSalvo[salvoIdx]
            );

            // Keeps the smallest PRF, so the frame runs no faster than its slowest salvo allows;
            // salvoes at 10000 Hz and 8000 Hz give 8000 Hz.
            if(prfShotUTMax > prfShotUTsPerSalvo[salvoIdx]) {
                prfShotUTMax = prfShotUTsPerSalvo[salvoIdx];
            }
            shotCount += shotCountsPerSalvo[salvoIdx];
            processTriggerDuration += uTimeProcessTriggersPerSalvo[salvoIdx];
            processTriggerDurationFromPRF += uTimeProcessTriggersFromPRFsPerSalvo[salvoIdx];
        }
        this.shotCount = shotCount;
        this.prfShotUTMax = prfShotUTMax;
        this.processTriggerDuration = processTriggerDuration;
        this.processTriggerDurationFromPRF = processTriggerDurationFromPRF;
        // Turns the µs total into frames per second: 800 µs gives 1.0E6 / 800 = 1250 Hz, and a
        // zero total gives positive infinity because this is floating-point division.
        this.processTriggerFreqMax = 1.0E6 / processTriggerDuration;

        // Frame storage information
        this.storageSpeedMax = storageSpeedMax;
        // Must run after frameSwSize and storageSpeedMax are assigned, because getFrameSize and
        // getStorageSpeedMax read those fields. Mo/s times 1e6 gives bytes per second, and
        // dividing by bytes per frame gives a frame rate: 100 Mo/s with a 50000-byte frame gives
        // 2000 Hz. A zero frame size yields infinity, since the int divisor is promoted to double.
        this.storageFrameTriggerFreqMax = (this.getStorageSpeedMax() * 1000.0 * 1000.0) / this.getFrameSize();

        // Trigger frequency selection
        if(this.processTriggerFreqMax < (this.storageFrameTriggerFreqMax * 0.8)) {
            this.frameTriggerFreqOptimun = prfShotUTMax / shotCount;
        } else {
            this.frameTriggerFreqOptimun = Math.min(prfShotUTMax / shotCount, this.storageFrameTriggerFreqMax);
        }
        // Scales the frame rate back to a shot rate: 2000 Hz with 4 shots gives 8000 Hz.
        this.prfOptimum = this.frameTriggerFreqOptimun * shotCount;

        // Trigger Types information
        if(this.trigger.getType() == ETriggerType.CONTINUE) {
            this.prfMin = platformPrfMinFromHal;
            this.mecanichalSpeedMax = 0.0;
        } else if(this.trigger.getType() == ETriggerType.TIMER) {
            // Seconds of processing beyond the time the shots take at the maximum PRF: the µs
            // total in seconds minus shotCount periods of 1 / prfShotUTMax. For 800 µs with 4
            // shots at 10000 Hz, this is 0.0008 - 0.0004 = 0.0004 s.
            final double processingDuration = (this.processTriggerDuration / 1.0E6) - (1.0 / prfShotUTMax * shotCount);
            // Time left in one timer period for firing the shots: a 1000 Hz timer gives 0.001 -
            // 0.0004 = 0.0006 s.
            final double utDurationAvailable = (1.0 / this.trigger.getTimerFrequency()) - processingDuration;
            // The PRF needed to fit shotCount shots into that time, never below the platform
            // minimum: 4 / 0.0006 s gives about 6667 Hz. If no time is left the first term is
            // infinite; if the time left is negative the term is negative, so the platform minimum
            // wins.
            this.prfMin = Math.max(1.0 / (utDurationAvailable / shotCount), platformPrfMinFromHal);
            this.mecanichalSpeedMax = 0.0;
        } else { // ENCODER
            this.prfMin = platformPrfMinFromHal;
            // Encoder step divided by the summed µs processing time and scaled to steps per
            // second: a step of 2 with 500 µs gives 2 / 500 * 1.0E6 = 4000 step/s.
            this.mecanichalSpeedMax = (this.trigger.getCoderStep() / this.processTriggerDurationFromPRF) * 1.0E6;
        }
    }

    /**
     * uTime to do n-shot processing
     * @return in us
     */
    public double getProcessTriggerDuration() { return this.processTriggerDuration; }

    /**
     * uTime to do n-shot processing, from PRF
     * @return in us
     */
    public double getProcessTriggerDurationFromPRF() { return this.processTriggerDurationFromPRF; }

    /**
     * Frame trigger max freq to acquire n-shot with this configuration
     * @return in Hz
     */
    private double getProcessTriggerFreqMax() { return this.processTriggerFreqMax; }

    /**
     * Storage speed max
     * @return in Mo/s
     */
    private double getStorageSpeedMax() { return this.storageSpeedMax; }

    /**
     * Estimated recommended max frame trigger to not override frame storage speed
     * @return in Hz
     */
    private double getStorageFrameTriggerFreqMax() { return this.storageFrameTriggerFreqMax; }

    /**
     * Estimated frame trigger freq to get optimum
     * @return in Hz
     */
    private double getFrameTriggerFreqOptimun() { return this.frameTriggerFreqOptimun; }

    /**
     * PRF to have maximum information flow
     * @return in Hz
     */
    public double getPRFOptimum() { return this.prfOptimum; }

    /**
     * Minimum PRF to get correct acquisition settings
     * @return in Hz
     */
    public double getPRFMin() { return this.prfMin; }

    /**
     *
     * @return in step/s
     */
    public double getMechanicalSpeedMax() { return this.mecanichalSpeedMax; }

    /**
     * Frame SW Size
     * @return in byte
     */
    public int getFrameSize() { return this.getFrameSwSize(); }

    /**
     * Frame FW Size
     * @return in byte
     */
    @Override
    public int getFrameFwSize() { return this.frameFwSize; }

    /**
     * Frame SW Size
     * @return in byte
     */
    @Override
    public int getFrameSwSize() { return this.frameSwSize; }

    /**
     * Salvo count on frame
     * @return
     */
    public int getSalvoCount() { return this.salvoAcquisitionInformation.length; }

    /**
     * Takes a 0-based index; values outside 0 to getSalvoCount() - 1 throw
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public ISalvoAcquisitionInformation getSalvoAcquisitonInformation(final int salvoIdx) { return this.salvoAcquisitionInformation[salvoIdx]; }

    /**
     * General shot count on frame
     * @return
     */
    public int getShotCount() { return this.shotCount; }

    /**
     * Max value of PRF Shot UT to prevent UT trigger interference
     * @return in Hz
     */
    public double getPRFShotUTMax() { return this.prfShotUTMax; }

    @Override
    public String toString() {
        // Builds the report line by line with the platform line separator, padding each label to a
        // fixed width so the "=" signs line up.
        final StringBuilder sb = new StringBuilder();

        sb.append(System.lineSeparator());

        sb.append("----------------------------------------------------------------------------------------------");
        sb.append(System.lineSeparator());
        sb.append("Acquisition information:");
        sb.append(System.lineSeparator());

        final String fmt1 = "%-40s = ";
        // Three characters narrower than fmt1 because salvo lines are prefixed with three spaces,
        // which keeps their "=" in the same column.
        final String fmt2 = "%-37s = ";

        sb.append(String.format(fmt1, "Frame size"));
        sb.append(LogSettings.convertByteSizeToString(this.getFrameSize())); sb.append("B");
        sb.append(System.lineSeparator());

        sb.append(String.format(fmt1, "Frame FW size"));
        sb.append(LogSettings.convertByteSizeToString(this.getFrameFwSize())); sb.append("B");
        sb.append(System.lineSeparator());

        sb.append(String.format(fmt1, "Frame SW size"));
        sb.append(LogSettings.convertByteSizeToString(this.getFrameSwSize())); sb.append("B");
        sb.append(System.lineSeparator());

        sb.append(System.lineSeparator());

        sb.append(String.format(fmt1, "Shot count")); sb.append(this.getShotCount());
        sb.append(System.lineSeparator());

        sb.append(String.format(fmt1, "PRF Shot UT max")); sb.append(this.getPRFShotUTMax()); sb.append(" Hz");
        sb.append(System.lineSeparator());

        sb.append(System.lineSeparator());

        sb.append(String.format(fmt1, "Process trigger duration")); sb.append(this.getProcessTriggerDuration()); sb.append(" µs");
        sb.append(System.lineSeparator());

        sb.append(String.format(fmt1, "Process trigger duration (from PRF)")); sb.append(this.getProcessTriggerDurationFromPRF()); sb.append(" µs");
        sb.append(System.lineSeparator());

        sb.append(String.format(fmt1, "Process trigger freq max")); sb.append(this.getProcessTriggerFreqMax()); sb.append(" Hz");
        sb.append(System.lineSeparator());

        sb.append(System.lineSeparator());

        sb.append(String.format(fmt1, "Storage Speed Max")); sb.append(this.getStorageSpeedMax()); sb.append(" Mo/s");
        sb.append(System.lineSeparator());

        sb.append(String.format(fmt1, "Storage frame trigger max")); sb.append(this.getStorageFrameTriggerFreqMax()); sb.append(" Hz");
        sb.append(System.lineSeparator());

        sb.append(System.lineSeparator());

        sb.append(String.format(fmt1, "Frame trigger freq optimum")); sb.append(this.getFrameTriggerFreqOptimun()); sb.append(" Hz");
        sb.append(System.lineSeparator());

        sb.append(System.lineSeparator());

        sb.append(String.format(fmt1, "PRF Optimum")); sb.append(this.getPRFOptimum()); sb.append(" Hz");
        sb.append(System.lineSeparator());

        sb.append(System.lineSeparator());

        // Printed for every trigger type, not only TIMER.
        sb.append(String.format(fmt1, "Current frame trigger freq")); sb.append(this.trigger.getTimerFrequency()); sb.append(" Hz");
        sb.append(System.lineSeparator());

        sb.append(String.format(fmt1, "PRF Min")); sb.append(this.getPRFMin()); sb.append(" Hz");
        sb.append(System.lineSeparator());

        sb.append(String.format(fmt1, "Mechanical speed max")); sb.append(this.getMechanicalSpeedMax()); sb.append(" step/s");
        sb.append(System.lineSeparator());

        // With a single salvo its details would only repeat the frame totals above, so they are
        // printed only for two or more salvoes.
        if(this.getSalvoCount() > 1) {
            sb.append(System.lineSeparator());

            sb.append("Salvoes details:");
            sb.append(System.lineSeparator());

            for(int salvoIdx = 0; salvoIdx < this.getSalvoCount(); ++salvoIdx) {
                final ISalvoAcquisitionInformation salvoAcquisitionInformation = this.getSalvoAcquisitonInformation(salvoIdx);

                sb.append("   ");
                // Shown 1-based, while getSalvoAcquisitonInformation takes 0-based indexes.
                sb.append(String.format(fmt2, "Salvo id")); sb.append(salvoIdx + 1);
                sb.append(System.lineSeparator());

                sb.append("   ");
                sb.append(String.format(fmt2, "Shot count")); sb.append(salvoAcquisitionInformation.getShotCount());
                sb.append(System.lineSeparator());

                sb.append("   ");
                sb.append(String.format(fmt2, "PRF Shot UT max")); sb.append(salvoAcquisitionInformation.getPRFShotUTMax()); sb.append(" Hz");
                sb.append(System.lineSeparator());

                sb.append("   ");
                sb.append(String.format(fmt2, "Process trigger duration")); sb.append(salvoAcquisitionInformation.getProcessTriggerDuration()); sb.append(" µs");
                sb.append(System.lineSeparator());

                sb.append(System.lineSeparator());
            }
        }

        sb.append("----------------------------------------------------------------------------------------------");
        sb.append(System.lineSeparator());

        return sb.toString();
    }
}
