package fr.m2m.tools;

public class FiltreFIRUtil {

    /**
     * This is the filter length for both public band-pass computations. With 64 taps, the centre
     * tap index k = N / 2 is 32.
     */
    private static final int NB_COEFF_FIR = 64;
    
    /**
     * FIR coefficients and their multiplication coefficient.
     */
    public static class FIRCoeff {
    	public double[] coeff;
    	public int firMultCoeff;
		/**
		 * @param coeff the FIR's coeffs
		 * @param firMultCoeff the FIR's mult coeff
		 */
		public FIRCoeff(double[] coeff, int firMultCoeff) {
			super();
			this.coeff = coeff;
			this.firMultCoeff = firMultCoeff;
		}
    }

    /**
     * Returns fixed precomputed FIR coefficients for a 100 MHz sampling.
     * 
     * @return the FIR coefficients
     */
    public static FIRCoeff computeCoeffsFir_Mono100Mhz() {
        // The table holds 64 entries, the same length as NB_COEFF_FIR. Only indices 28 to 36 are
        // non-zero, and the peak value 127 sits at index 31.
        double[] coeff = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, -5.0, -2.0, 60.0, 127.0, 77.0, -4.0, -12.0, 1.0, 1.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
        return new FIRCoeff(coeff, 130);
    }

    /**
     * Compute the band-pass FIR coefficients around a central frequency.
     * 
     * @param centralFrequency
     * @param samplingFrequency 
     * @param apodization 
     * @param tofd 
     * @return double[] coeffs et int firMultCoeff
     */
    public static FIRCoeff computeCoeffsFir(double centralFrequency, double samplingFrequency, boolean apodization, double a0, double a1, double a2, double a3, double a4, boolean tofd) {
        // The pass band is derived from the central frequency by computeDefaultFIRFreqMinMax. The
        // rest is the same as the frequency-range overload. Frequencies are in MHz.
        return computeCoeffs_FIR_bande(centralFrequency, samplingFrequency, NB_COEFF_FIR, apodization, a0, a1, a2, a3, a4, tofd);
    }

    /**
     * Compute the FIR coefficient using the given cut-off frequencies.
     *  
     * @param freqMin
     * @param freqMax
     * @param samplingFrequency
     * @param apodization
     * @param a0
     * @param a1
     * @param a2
     * @param a3
     * @param a4
     * @return double[] coeffs et int firMultCoeff
     */
    public static FIRCoeff computeCoeffsFir(double freqMin, double freqMax, double samplingFrequency, boolean apodization, double a0, double a1, double a2, double a3, double a4) {
        return computeCoeffs_FIR_bande(freqMin, freqMax, samplingFrequency, NB_COEFF_FIR, apodization, a0, a1, a2, a3, a4);
    }

    //Compute the FIR coefficient for low-pass according to a cut-off frequency.
    private static FIRCoeff computeCoeffs_FIR_bas(double freq, double freqNum, int N) {
        double[] coeffs = new double[N]; // La taille du tableau detection le nbre de coeff
        double somme = 0.0;
        final double Omeg = Math.PI * 2.0 * freq / freqNum;
        double sh;
        final int k = N / 2; //L'ordre de la sommation.

        int n;
        int dn;

        double coeffMulti, maxCoeff;
        int fir_mult_coeff;


        n = 0;
        dn = -k;
        while(n < N) {
            if(n != k) {
                sh = Math.sin(dn * Omeg) / dn; // La somme se passe ici sans la phase.
            } else {
                sh = Omeg;
            }
            coeffs[n] = sh;
            somme = somme + sh;
            ++n;
            ++dn;
        }
        somme = Math.abs(somme);
        maxCoeff = 0.0;
        n = coeffs.length;
        while(--n >= 0) {
            coeffs[n] /= somme;
            maxCoeff = Math.max(maxCoeff, Math.abs(coeffs[n]));
        }



        // To compensate for quantisation errors to get a maximum output of +/- 127
        coeffMulti = 127.0 / maxCoeff;
        for(n = 0; n < N; ++n) {
            coeffs[n] = coeffs[n] * coeffMulti;
        }
        // The cast truncates. For example, coeffMulti = 254 gives 32767 / 254 = 129.004, minus 1
        // is 128.004, so the result is 128.
        fir_mult_coeff = (int) ((double) 32767 / coeffMulti - 1.0);

        return new FIRCoeff(coeffs, fir_mult_coeff);
    }

    /**
     * Compute a default range for the TOFD or echo mode when the user does not provides one.
     * 
     * @param transducerCentralFrequency
     * @param tofd
     * @return the frequency range in MHz
     */
	public static double[] computeDefaultFIRFreqMinMax(final double transducerCentralFrequency, boolean tofd) {
    	// Echo mode gives [f/2, 2f] and TOFD gives [f/5, 2f], in the units of the input. For
    	// example, 5 MHz gives [2.5, 10] for echo and [1, 10] for TOFD.
    	double[] freqMinMax = new double[2];
    	
    	freqMinMax[0] = (tofd? (transducerCentralFrequency/5.0):(transducerCentralFrequency/2.0));
    	freqMinMax[1] = transducerCentralFrequency * 2.0;
    	
    	return freqMinMax;
	}

    /**
     * Compute the FIR coefficient for band-pass according to a central frequency.
     * 
     * @param freq
     * @param freqNum
     * @param N
     * @param apodization
     * @param tofd 
     * @return
     */
    private static FIRCoeff computeCoeffs_FIR_bande(double freq, double freqNum, int N, boolean apodization, double a0, double a1, double a2, double a3, double a4, boolean tofd) {
    	double[] freqMinMax = FiltreFIRUtil.computeDefaultFIRFreqMinMax(freq, tofd);
        return computeCoeffs_FIR_bande(freqMinMax[0], freqMinMax[1], freqNum, N, apodization, a0, a1, a2, a3, a4);
    }

    /**
     * Compute the FIR coefficient for band-pass according to a frequency range.
     * 
     * @param freq1
     * @param freq2
     * @param freqNum
     * @param N
     * @param apodization
     * @return
     */
    private static FIRCoeff computeCoeffs_FIR_bande(double freq1, double freq2, double freqNum, int N, boolean apodization, double a0, double a1, double a2, double a3, double a4) {
        double[] coeffs = new double[N]; // La taille du tableau detection le nbre de coeff
        double real = 0.0;
        double imag = 0.0;
        double sh;
        double a;

        final int k = N / 2; //L'ordre de la sommation.

        int n;
        int dn;

        double coeffMulti, maxCoeff;
        int fir_mult_coeff;

        // Only ratios to freqNum are used below, so this scaling to Hz cancels out and does not
        // change the result.
        freq1 = freq1 * 1.0E6;
        freq2 = freq2 * 1.0E6;
        freqNum = freqNum * 1.0E6;

        // These are normalised angular cut-offs in radians per sample. For example, 2.5 MHz at 100
        // MHz gives 2π × 0.025 ≈ 0.157.
        double Omeg1 = Math.PI * 2.0 * freq1 / freqNum;
        double Omeg2 = Math.PI * 2.0 * freq2 / freqNum;

        n = 0;
        dn = -k;
        // Each tap is the difference of two low-pass sinc terms, with dn = n - k. The centre tap
        // (dn = 0) takes the limit Omeg2 - Omeg1.
        while(n < N) {
            if(n != k) {
                sh = (Math.sin(dn * Omeg2) - Math.sin(dn * Omeg1)) / dn; // La somme se passe ici sans la phase.
            } else {
                sh = Omeg2 - Omeg1;
            }
            coeffs[n] = sh;

            // Response at the centre of the pass band, used for normalisation
            a = -Math.PI * n * (freq1 + freq2) / freqNum;
            // The angle a is the phase of tap n at the band centre (freq1 + freq2) / 2. real and
            // imag accumulate the filter response at that frequency.
            real = real + coeffs[n] * Math.cos(a);
            imag = imag + coeffs[n] * Math.sin(a);
            ++n;
            ++dn;
        }

        // sh is reused as the magnitude of the centre-band response. Dividing by it gives unit
        // gain there before apodization; the window applied afterwards can change that gain.
        sh = Math.sqrt(real * real + imag * imag);

        maxCoeff = 0.0;
        n = coeffs.length;
        while(--n >= 0) {
            coeffs[n] /= sh;

            // method "cosine summation" of window f(0) - f(1) cos(w t) + f(2) cos(2 w t) - f(3) cos(3 w t) + f(4) cos(4 w t)
            if(apodization) {
                // The window index spans 0..N-1 over N-1 intervals. For example, a0 = 0.54, a1 =
                // 0.46 and the others 0 gives a Hamming window.
                coeffs[n] *= (a0
                        - a1 * Math.cos(2.0 * Math.PI * (double) n / (double) (N - 1))
                        + a2 * Math.cos(4.0 * Math.PI * (double) n / (double) (N - 1))
                        - a3 * Math.cos(6.0 * Math.PI * (double) n / (double) (N - 1))
                        + a4 * Math.cos(8.0 * Math.PI * (double) n / (double) (N - 1)));
            }

            maxCoeff = Math.max(maxCoeff, Math.abs(coeffs[n]));
        }

        // To compensate for quantisation errors to get a maximum output of +/- 127
        coeffMulti = 127.0 / maxCoeff;
        for(n = 0; n < N; ++n) {
            coeffs[n] = (coeffs[n] * coeffMulti);
        }

        // The cast truncates after subtracting 0.5, whereas the low-pass variant subtracts 1. For
        // example, coeffMulti = 200 gives 163.835 - 0.5 = 163.335, so the result is 163.
        fir_mult_coeff = (int) ((double) 32767 / coeffMulti - 0.5);

        return new FIRCoeff(coeffs, fir_mult_coeff);
    }

    /**
     * Compute the enveloppe FIR coefficient according to a fonction list of parameters.
     * 
     * @param freq1
     * @param freqNum
     * @param N
     * @return
     */
    private double[] computeCoeffs_enveloppe(double freq1, double freqNum, int N) {
        // This is a moving average: the last periode taps each get 1/periode, so they sum to 1.
        // For example, freqNum 100, freq1 5 and N 64 give periode 20, so taps 44..63 are 0.05.
        double coeffs[] = new double[N]; // La taille du tableau detection le nbre de coeff
        double coeff;
        int periode;

        int n;


        // Number of points in one period
        periode = (int) (freqNum / freq1);

        n = N - periode - 1;
        while(--n >= 0) {
            coeffs[n] = 0.0;
        }

        coeff = 1.0 / periode;
        n = N - periode;
        while(n < N) {
            coeffs[n] = coeff;
            ++n;
        }

        return coeffs;
    }



}
