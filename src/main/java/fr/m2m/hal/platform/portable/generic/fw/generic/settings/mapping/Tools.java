/*
 * Static helpers for a per-timeslot channel bitmask spread over 32-bit buffer parameters with the
 * suffixes _lsb and _msb, plus _lsb1 and _msb1 for PA_128. One method finds the word that holds a
 * channel and flips its bit through an IBufferMapper. The other reads the words through an
 * IBufferMapperSupport and checks that no two words grouped on the same mux enable the same bit.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;

public abstract class Tools {

  private Tools() {
  }

  public enum EPAType {
    PA_64,
    PA_128
  }

  /**
   * The bit width of <paramName>_lsb sets the width of every word. With 32 bits, PA_64 channel 40
   * falls in _msb at bit 8, and PA_128 channel 70 falls in _lsb1 at bit 6. An index past the last
   * word throws HALInvalidValueException.
   */
  public static void set_dynamicParam_bitField(IBufferMapper bufferMapper, EPAType paType, String paramName, int timeslotIdx, int channelIdx, boolean isActive) {
    String param;
    switch (paType) {
      case PA_64: {
        int paramBitSize = bufferMapper.getParamSizeInBit(paramName + "_lsb");
        if (channelIdx < paramBitSize) param = "lsb";
        else if (channelIdx < paramBitSize * 2) {
          param = "msb";
          channelIdx -= paramBitSize;
        } else throw new HALInvalidValueException(paramName + ".channelIdx", channelIdx);
      }
      break;

      case PA_128: {
        int paramBitSize = bufferMapper.getParamSizeInBit(paramName + "_lsb");

        if (channelIdx < paramBitSize) param = "lsb";
        else if (channelIdx < paramBitSize * 2) {
          param = "msb";
          channelIdx -= paramBitSize;
        } else if (channelIdx < paramBitSize * 3) {
          param = "lsb1";
          channelIdx -= paramBitSize * 2;
        } else if (channelIdx < paramBitSize * 4) {
          param = "msb1";
          channelIdx -= paramBitSize * 3;
        } else throw new HALInvalidValueException(paramName + ".channelIdx", channelIdx);
      }
      break;

      default:
        throw new HALInternalException("Unknown PA Type <" + paType + ">");
    }

    param = paramName + "_" + param;
    // The word for this timeslot is read, one bit is changed and the whole word is written back,
    // so the other channels keep their state.
    long currentVal = bufferMapper.getSignedParam(param, timeslotIdx);
    if (isActive) currentVal |= (long) (1 << channelIdx); // turn ON the bit at idx
    else currentVal &= ~(long) (1 << channelIdx); // turn OFF the bit at idx

    bufferMapper.setSignedValue(param, timeslotIdx, (int) currentVal);
  }

  /**
   * Builds an int with the low bitCount bits set; for example, 16 gives 0xFFFF. For 32, the
   * compound assignment narrows to int at each step and all 32 bits end up set.
   */
  private static int createMask(int bitCount) {
    int mask = 0;
    for (int i = 0; i < bitCount; i++) {
      mask |= 1L << i;
    }
    return mask;
  }

  /**
   * Returns true when the channels enabled for this timeslot cause no mux conflict at the given
   * maximum number of Rx channels without mux. Any other PA type or count throws
   * HALUnsupportedOperationException.
   */
  public static boolean checkMuxConfiguration(IBufferMapperSupport bufferMapperSupport, EPAType paType, int countOfPAChannelRxWithoutMuxMax, String paramName, int timeslotIdx) {
    int lsb = bufferMapperSupport.getSignedParam(paramName + "_lsb", timeslotIdx);
    int msb = bufferMapperSupport.getSignedParam(paramName + "_msb", timeslotIdx);
    switch (paType) {
      case PA_64:
        switch (countOfPAChannelRxWithoutMuxMax) {
          case 64:
            // All channel are different -> always OK
            return true; // NO MUX ISSUE

          case 32:
            // 2x32 Rx possible
            return (lsb & msb) == 0;
          // The two 16-bit halves of _lsb and of _msb make four groups that must not overlap
          // pairwise. With lsb 0x00010001, bit 0 is set in both halves, so mux1 and mux2 overlap
          // and the result is false.
          case 16: {
            // 4x16 Rx possible
            int mask = createMask(countOfPAChannelRxWithoutMuxMax);
            int mux1 = (lsb) & mask;
            int mux2 = (lsb >> countOfPAChannelRxWithoutMuxMax) & mask;

            int mux3 = (msb) & mask;
            int mux4 = (msb >> countOfPAChannelRxWithoutMuxMax) & mask;

            return ((mux1 & mux2) == 0
                    && (mux1 & mux3) == 0
                    && (mux1 & mux4) == 0
                    && (mux2 & mux3) == 0
                    && (mux2 & mux4) == 0
                    && (mux3 & mux4) == 0);
          }
          default:
            throw new HALUnsupportedOperationException();
        }

      case PA_128:
        switch (countOfPAChannelRxWithoutMuxMax) {
          case 64: {
            // As soon as 1 channel is common between LSB and MSB => MUX Issue
            int lsb1 = bufferMapperSupport.getSignedParam(paramName + "_lsb1", timeslotIdx);
            int msb1 = bufferMapperSupport.getSignedParam(paramName + "_msb1", timeslotIdx);
            // Only _lsb with _lsb1 and _msb with _msb1 are compared, so _lsb and _msb may share
            // bits here.
            return ((lsb & lsb1) == 0) && ((msb & msb1) == 0);
          }

          case 32: {
            // 4x32 Rx possible
            int lsb1 = bufferMapperSupport.getSignedParam(paramName + "_lsb1", timeslotIdx);
            int msb1 = bufferMapperSupport.getSignedParam(paramName + "_msb1", timeslotIdx);
            // A 32-bit mask keeps the whole word, so all four words are compared pairwise.
            int mask = createMask(countOfPAChannelRxWithoutMuxMax);

            int mux1 = lsb & mask;
            int mux2 = lsb1 & mask;
            int mux3 = msb & mask;
            int mux4 = msb1 & mask;

            return ((mux1 & mux2) == 0
                    && (mux1 & mux3) == 0
                    && (mux1 & mux4) == 0
                    && (mux2 & mux3) == 0
                    && (mux2 & mux4) == 0
                    && (mux3 & mux4) == 0);
          }

          default:
            throw new HALUnsupportedOperationException();
        }

      default:
        throw new HALUnsupportedOperationException();
    }
  }
}
