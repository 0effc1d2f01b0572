package fr.m2m.hal.platform.portable.mantis.fw.standard.settings.overwritter;

import fr.m2m.hal.settings.data.implementations.overwritter.base.ATransducerReceptionOverwritter;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

/**
 * TransducerReception translator for Mantis in the case of standard fim.
 */
public class MantisFwStandardTransducerReceptionOverwriter extends ATransducerReceptionOverwritter
{
    /**
     * Constructor.
     * @param transducerReception The source object.
     */
    public MantisFwStandardTransducerReceptionOverwriter(ITransducerReception transducerReception)
    {
        // Only getChannelMapping is overridden. It returns 0 for every pos, out-of-range values
        // included, and never consults the source object.
        super(transducerReception);
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.settings.data.implementations.overwritter.base.ATransducerReceptionOverwritter#getChannelMapping(int)
     */
    @Override
    public int getChannelMapping(final int pos)
    {
        // Every channel is mapped to 0.
        return 0;
    }

}
