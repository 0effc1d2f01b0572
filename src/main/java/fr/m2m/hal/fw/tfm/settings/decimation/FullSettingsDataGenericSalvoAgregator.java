package fr.m2m.hal.fw.tfm.settings.decimation;

import fr.m2m.hal.settings.data.implementations.overwritter.base.AFullSettingsDataGenericOverwritter;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Full settings whose salvoes are replaced by a given list (e.g. decimated salvoes); everything else is the
 * source's.
 */
public class FullSettingsDataGenericSalvoAgregator extends AFullSettingsDataGenericOverwritter {

    /**
     * Read-only copy that replaces the source's salvoes.
     */
    private final List<ISalvoBase> salvoes;

    /**
     * @param source  the source settings.
     * @param salvoes the salvoes to use instead of the source's.
     */
    public FullSettingsDataGenericSalvoAgregator(IFullSettingsDataGeneric source, List<ISalvoBase> salvoes) {
        super(source);
        // Copied, then wrapped read-only. Later changes to the caller's list don't reach these
        // settings, and callers can't modify getSalvoes. A null list throws NullPointerException.
        this.salvoes = Collections.unmodifiableList(new ArrayList<>(salvoes));
    }

    @Override
    public List<ISalvoBase> getSalvoes() {
        return salvoes;
    }
}
