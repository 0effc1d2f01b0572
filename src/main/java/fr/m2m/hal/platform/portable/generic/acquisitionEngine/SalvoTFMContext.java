/*
 * Builds a native processing context for one salvo from its TFM settings, then runs frames through
 * it. The constructor copies the settings and asks the firmware tools for the post-processing
 * gain. It packs the echo-dyn flags into a bit field, optionally builds a TCG context from the
 * curves, and then creates the working context that refers to it. processTFM passes a source and a
 * destination buffer to that working context. dispose frees both native contexts and belongs after
 * the last processTFM call.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.fw.tools.tfm.ITFMDigitalGains;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;
import fr.m2m.hal.settings.data.interfaces.base.EFilterMode;
import fr.m2m.hal.settings.data.interfaces.base.ETfmEnvelopeAlgo;
import fr.m2m.hal.settings.data.interfaces.base.ETfmEnvelopeMode;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITCGPoint;
import fr.m2m.tools.HighPerformanceDataProcessing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class SalvoTFMContext {
  /**
   * These hold native handles, and 0 means no context; dispose and exportContext both test for 0.
   */
  private long workingTFMContextId;
  private long tcgContextId;

  private int salvoId;

  private final ETfmEnvelopeMode     envelopeMode;
  private final ETfmEnvelopeAlgo     envelopeAlgo;
  private final float[]       envelopeFilterCoef;
  private final float[]       filterCoef;
  private final int           pixelXCount;
  private final int           pixelYCount;
  private final int           tcgFirstColumn;
  private final List<ITCGCurve> tcgCurves;

  private final double numGain;

  // Bit field: bit 0 = echo dyn X, bit 1 = echo dyn Z
  private int                 echoDynMode = 0;

  private EFilterMode filterMode = EFilterMode.OFF;
  private boolean             echoDynXEnabled = false;
  private boolean             echoDynZEnabled = false;
  private boolean             pixelDataEnabled = false;

  public SalvoTFMContext(int salvoId, ISalvoTFM src, IFirmwareGenericSupport currentFwSupport) {
    this.salvoId = salvoId;
    // ----------------------------------------------------------------
    /// 0 - We fetches some mandatory data informations
    this.envelopeAlgo = ETfmEnvelopeAlgo.FIR; //TODO: For now, unmutable setting
    this.envelopeMode = src.getEnvelopeMode();
    this.envelopeFilterCoef = src.getEnvelopeFilterCoef();
    this.pixelXCount = src.getPixelXCount();
    this.pixelYCount = src.getPixelYCount();
    this.tcgFirstColumn = src.getTCGFirstColumn();
    this.tcgCurves = src.getTCGCurves();
    this.filterMode = src.getFilterMode();
    this.filterCoef = src.getColummHighPassFilterCoeff();

    // ----------------------------------------------------------------
    /// 1 - We compute some firmware specific parameters
    final ITFMDigitalGains digitalGains = currentFwSupport.getFwTools().asFwTFMTools().computeTFMDigitalGains(src.getFirstNumericGainOnSum(), src.getSecondNumericGainOnSum(), src.isBoostEnabled(), src.isPCIEnabled());
    // The current firmware's TFM tools compute the gains from the two numeric gains and the boost
    // and PCI flags. Only the post-processing part is kept and passed to the native context.
    this.numGain = digitalGains.getPostProcessingGain();

    // ----------------------------------------------------------------
    /// 2 - We fetches some optional data informations
    if(this.echoDynXEnabled = src.isEchoDynXEnabled()) { this.echoDynMode |= 1; }
    if(this.echoDynZEnabled = src.isEchoDynZEnabled()) { this.echoDynMode |= 2; }
    this.pixelDataEnabled = src.isPixelDataEnabled();

    // ----------------------------------------------------------------
    /// 3 - Optionnal: TCG Computation
    if(this.tcgCurves.size() > 0) {
      // With no curves the TCG handle stays 0, and that 0 is what the working context receives.
      this.tcgContextId = HighPerformanceDataProcessing.HPDP_CreateTCGContext(this.tcgFirstColumn, this.tcgCurves.size(), src.getDt());
      for(int i = 0; i < this.tcgCurves.size(); ++i) {
        ITCGCurve curve = this.tcgCurves.get(i);
        int nbPts = curve.getPoints().size();
        // Each point takes two doubles, or 16 bytes, so 3 points need 48 bytes. Native byte order
        // is set before the puts.
        ByteBuffer bbPts = NativeMethods.BufferAllocate(nbPts * (Double.BYTES + Double.BYTES), false);
        bbPts.order(ByteOrder.nativeOrder());
        for(int j = 0; j < curve.getPoints().size(); ++j) {
          ITCGPoint pt = curve.getPoints().get(j);
          bbPts.putDouble(pt.getGain());
          // Times become relative to the first point: points at 10, 15 and 30 become 0, 5 and 20.
          bbPts.putDouble((pt.getTime() - curve.getPoints().get(0).getTime())); // Normalization
        }
        HighPerformanceDataProcessing.HPDP_SetTCGContextCurve(this.tcgContextId, i, curve.getGainOffset(), curve.getPoints().size(), bbPts);
        // The temporary buffer is released right after its curve is handed to the native side, so
        // each curve allocates and frees its own buffer.
        NativeMethods.BufferRelease(bbPts);
      }
    }

    // ----------------------------------------------------------------
    /// 4 - We sent all these informations to the HPDP Engine
    this.workingTFMContextId = HighPerformanceDataProcessing.HPDP_CreateWorkingTFMContext(this.pixelXCount, this.pixelYCount, this.envelopeMode.ordinal(), this.envelopeAlgo.ordinal(), this.envelopeFilterCoef, this.filterMode.ordinal(), this.filterCoef, this.echoDynMode, this.numGain, this.tcgContextId);
  }

  public void processTFM(ByteBuffer tfmSrc, int offsetTfmSrc, ByteBuffer tfmDst, int offsetTfmDst) {
    HighPerformanceDataProcessing.HPDP_ProcessTFM(this.workingTFMContextId, tfmSrc, offsetTfmSrc, tfmDst, offsetTfmDst);
  }

  public void dispose() {
    // Each handle is set to zero after deletion, so a second dispose does nothing.
    if(this.tcgContextId != 0) {
      HighPerformanceDataProcessing.HPDP_DeleteTCGContext(this.tcgContextId);
      this.tcgContextId = 0;
    }
    if(this.workingTFMContextId != 0) {
      HighPerformanceDataProcessing.HPDP_DeleteWorkingContext(this.workingTFMContextId);
      this.workingTFMContextId = 0;
    }
  }

  public boolean exportContext(String rootDir, String prefixId) {
    // With no working context there is nothing to export, and the call reports success.
    if(workingTFMContextId != 0) {
      // rootDir is joined directly, so it needs its own trailing separator: "out/", prefix "A",
      // handle 42 and salvo 3 give out/HPDP_A_42_salvoId_3.log.
      final String file = rootDir + "HPDP_" + prefixId  + "_" + this.workingTFMContextId + "_salvoId_" + this.salvoId + ".log";
      LogSettings.printLn(file);
      final boolean ret = HighPerformanceDataProcessing.HPDP_ExportWorkingTFMContext(this.workingTFMContextId, file);
      LogSettings.printLn(file + " [" + (ret ? "SUCCESS" : "FAILED") + "]");
      return ret;
    }
    return true;
  }

  public int getSalvoId() {
    return salvoId;
  }

  public int getPixelXCount() {
    return pixelXCount;
  }

  public int getPixelZCount() {
    return pixelYCount;
  }

  public boolean isEchoDynXEnabled() {
    return echoDynXEnabled;
  }

  public boolean isEchoDynZEnabled() {
    return echoDynZEnabled;
  }

  public boolean isPixelDataEnabled() {
    return pixelDataEnabled;
  }
}
