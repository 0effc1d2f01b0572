/*
 * Splits every timeslot of a TFM salvo so that no two active reception channels share a mux entry,
 * then exposes the resulting timeslots in place of the originals. Each split timeslot is a clone
 * of its source with a reduced channel list, filed into one of four groups. The groups are
 * concatenated, so all group 0 timeslots come first, with source order kept inside each group.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings.overwritter;

import fr.m2m.hal.settings.data.implementations.base.ATimeslotBase;
import fr.m2m.hal.settings.data.implementations.overwritter.base.ASalvoTFMOverwritter;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SalvoTFMMuxOverwritter extends ASalvoTFMOverwritter {

	private final List<ITimeslotTFM> timeslots;

	@SuppressWarnings("unchecked")
	protected SalvoTFMMuxOverwritter(ISalvoTFM salvoTFM, int chRxMuxRealSize, int chRxMuxExpectedSize) {
		super(salvoTFM);

		// Four buckets; a split timeslot's bucket is its first chosen logical channel divided by
		// the expected mux size, which must land in 0..3.
		List<List<ITimeslotTFM>> groups = Arrays.asList(new List[]{new ArrayList<>(),new ArrayList<>(),new ArrayList<>(),new ArrayList<>()});


		this.timeslots = new ArrayList<>(salvoTFM.getTimeslotCount() * 4);
		for (int timeslotIdx = 0; timeslotIdx < salvoTFM.getTimeslotCount();) {
			ITimeslotTFM timeslot = salvoTFM.getTimeslot(timeslotIdx);
			int chRx[] = new int[timeslot.getReceptionActiveChannels().size()];
			int chRealRx[] = new int[timeslot.getReceptionActiveChannels().size()];
			
			int idx = 0;
			for (int receptionActiveChannel : timeslot.getReceptionActiveChannels()) {
				int realChannelIdx = salvoTFM.getTransducerReception().getChannelMapping(receptionActiveChannel);
				chRx[idx]=receptionActiveChannel;
				chRealRx[idx]=realChannelIdx;
				idx++;
			}
			int[] muxChActive = new int[chRxMuxExpectedSize];
			
			// Split the timeslot into several timeslots with at most one channel per mux entry
			while(true) {
				boolean chFound = false;
				Arrays.fill(muxChActive, -1);
				// Each pass greedily takes, for each mux entry, the first pending channel whose
				// real index maps to it, and marks it done with -1. With size 16 and channels 3,
				// 19 and 5, pass one takes 3 and 5, pass two takes 19, and pass three finds
				// nothing and stops.
				for(int i=0; i < chRx.length; i++) {
					if(chRealRx[i]!=-1) {
						int chMux = chRealRx[i] % chRxMuxExpectedSize;
						if(muxChActive[chMux]==-1) {
							muxChActive[chMux]=chRx[i];
							chRealRx[i]=-1;
							chRx[i]=-1;
							chFound = true;
						}	
					}
				}
				// A timeslot with no active reception channels yields no output timeslot at all.
				if(!chFound)break;
				
				ITimeslotTFM timeslotMux = timeslot.cloneSettings();
				((ATimeslotBase)timeslotMux).receptionActiveChannels.clear();
				for(int muxCh : muxChActive) {
					if(muxCh!=-1)((ATimeslotBase)timeslotMux).receptionActiveChannels.add(muxCh);
				}
				int groupIdx = -1;
				for(int i=0; i <muxChActive.length; i++) {
					if(muxChActive[i]!=-1) {
						groupIdx = muxChActive[i]/chRxMuxExpectedSize;
						break;
					}
				}
				groups.get(groupIdx).add(timeslotMux);
							
			}
			timeslotIdx++;
			
		}
		
		for(List<ITimeslotTFM> group : groups)this.timeslots.addAll(group);
	}

	public int getTimeslotCount() {
		return this.timeslots.size();
	}

	@Override
	public ITimeslotTFM getTimeslot(int index) {
		return this.timeslots.get(index);
	}

}
