/*
 * Sums timeslot counts over a settings set's salvoes, finds the largest emission delay in a
 * timeslot or reception delay in a salvo, and converts between pulse width and central frequency.
 * Every method is static and independent, with no shared state.
 */
package fr.m2m.tools;

import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public class SettingsGeneratorDataTools {
    
	
    /**
     * Salvoes that are neither ISalvo nor ISalvoTFM add nothing, and a null salvo list gives 0.
     */
    public static int totalTimeslotCount(IFullSettingsDataGeneric settingsGeneratorData) {
        int totalTimeslotCount = 0;

        if(settingsGeneratorData.getSalvoes() != null) {
            for(ISalvoBase aSalvo : settingsGeneratorData.getSalvoes()) {
            	if(aSalvo instanceof ISalvo) {
            		ISalvo salvo = (ISalvo) aSalvo;
                	totalTimeslotCount += salvo.getTimeslotCount();
            	} else if(aSalvo instanceof ISalvoTFM) {
            		ISalvoTFM salvo = (ISalvoTFM) aSalvo;
                	totalTimeslotCount += salvo.getTimeslotCount();
            	}
            }
        }
        return totalTimeslotCount;
    }

    public static double getDelayEmissionMax(ITimeslot timeslot) {
        // With no active emission channels, the result stays Double.MIN_VALUE, the smallest
        // positive double.
        double max = Double.MIN_VALUE;

        for (int idx : timeslot.getEmissionActiveChannels()) {
            double emissionDelay = timeslot.getEmissionDelay(idx);

            if(max < emissionDelay) {
                max = emissionDelay;
            }
        }

        return max;
    }

    /**
     * Both conversions use the same formula, so each inverts the other; a pulse width of 100 gives
     * 1000 / 100 / 2 = 5.0, and 5.0 gives 100 back.
     */
    public static double computeCentralFrequency(double pulseWidth) {
        return 1000.0 / pulseWidth / 2.0;
    }

    public static double computePulseWidth(double centralFrequency) {
        return 1000.0 / centralFrequency / 2.0;
    }

    
    public static double getDelayReceptionMax(ISalvo salvo) {
        double max = 0.0;
        // If no timeslot has an active reception channel, valid stays false and 0.0 is returned.
        // Because max starts at 0.0, delays that are all negative also give 0.0.
        boolean valid = false;

        for(int ts : MathUtil.count(salvo.getTimeslotCount())) {
            ITimeslot timeslot = salvo.getTimeslot(ts);
            
            for (int recept : timeslot.getReceptionActiveChannels()) {
                double delay = timeslot.getReceptionDelay(recept);
                max = Math.max(delay, max);
                valid = true;
            }
        }
        
        return valid ? max : 0.0;
    }


}
