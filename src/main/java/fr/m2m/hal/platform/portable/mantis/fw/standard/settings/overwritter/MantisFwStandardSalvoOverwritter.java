/*
 * Wraps one salvo so that getTransducerReception returns a
 * MantisFwStandardTransducerReceptionOverwriter built around the source salvo's reception; the
 * remaining getters are left to ASalvoOverwritter.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard.settings.overwritter;

import fr.m2m.hal.settings.data.implementations.overwritter.base.ASalvoOverwritter;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

/**
 * Salvo translator for Mantis in the case of standard fim.
 */
public class MantisFwStandardSalvoOverwritter extends ASalvoOverwritter
{
    /**
     * Created once in the constructor, so repeated calls return the same wrapper rather than a new
     * one each time.
     */
    private final ITransducerReception transducerReceptionOverwriter;

    /**
     * Constructor.
     * @param salvo The source object.
     */
    protected MantisFwStandardSalvoOverwritter(ISalvo salvo)
    {
        super(salvo);

        transducerReceptionOverwriter = new MantisFwStandardTransducerReceptionOverwriter(salvo.getTransducerReception());
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.settings.data.implementations.overwritter.base.ASalvoOverwritter#getTransducerReception()
     */
    @Override
    public ITransducerReception getTransducerReception()
    {
        return transducerReceptionOverwriter;
    }
}
