/*
 * Wraps full settings data so that each non-phased-array salvo is replaced by a
 * MantisFwStandardSalvoOverwritter, whose reception channel mapping is forced to 0, while
 * phased-array salvoes pass through as they are. The constructor walks the source salvoes once, in
 * order, and getSalvoes returns the resulting list in place of the source's.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard.settings.overwritter;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.settings.data.implementations.overwritter.base.AFullSettingsDataGenericOverwritter;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data translator for Mantis in the case of standard fim.
 */
public class MantisFwStandardDataGenericOverwritter extends AFullSettingsDataGenericOverwritter
{
    private final List<ISalvoBase> salvoes = new ArrayList<>();

    /**
     * Constructor.
     * @param data The source object.
     */
    public MantisFwStandardDataGenericOverwritter(IFullSettingsDataGeneric data)
    {
        super(data);

        for (ISalvoBase salvo : data.getSalvoes())
        {
            // A null entry also fails this test, so it aborts construction just like any other
            // salvo that is not an ISalvo.
            if (!(salvo instanceof ISalvo))
            {
                throw new HALSettingsGeneratorDataInvalidException("Only ISalvo are supported !");
            }

            if (!salvo.getTransducerEmission().isPhasedArray())
            {
                salvoes.add(new MantisFwStandardSalvoOverwritter((ISalvo)salvo));
            }
            else
            {
                salvoes.add(salvo);
            }
        }
    }

    /* (non-Javadoc)
     * @see fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric#getSalvoes()
     */
    @Override
    public List<ISalvoBase> getSalvoes()
    {
        // Read-only view, so callers cannot add or remove wrapped salvoes.
        return Collections.unmodifiableList(salvoes);
    }
}
