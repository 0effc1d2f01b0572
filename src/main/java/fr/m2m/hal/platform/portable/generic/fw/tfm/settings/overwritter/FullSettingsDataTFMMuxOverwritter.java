/*
 * Wraps full settings data so that its salvo list is replaced by mux-split copies, each TFM salvo
 * wrapped in SalvoTFMMuxOverwritter with the given sizes.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings.overwritter;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.settings.data.implementations.overwritter.base.AFullSettingsDataGenericOverwritter;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.ArrayList;
import java.util.List;

public class FullSettingsDataTFMMuxOverwritter extends AFullSettingsDataGenericOverwritter {

	private final List<ISalvoBase> salvoes;

	public FullSettingsDataTFMMuxOverwritter(IFullSettingsDataGeneric data,int chRxMuxRealSize, int chRxMuxExpectedSize) {
		super(data);

		this.salvoes = new ArrayList<>();

		// Any non-TFM salvo aborts construction, so the returned list holds only TFM salvoes, in
		// input order.
		for (ISalvoBase salvoBase : data.getSalvoes()) {
			if (salvoBase instanceof ISalvoTFM) {
				salvoes.add(new SalvoTFMMuxOverwritter((ISalvoTFM) salvoBase, chRxMuxRealSize, chRxMuxExpectedSize));
			} else {
				throw new HALSettingsGeneratorDataInvalidException("Only TFM salvo supported !");
			}
		}
	}

	@Override
	public List<ISalvoBase> getSalvoes() {
		return salvoes;
	}

}
