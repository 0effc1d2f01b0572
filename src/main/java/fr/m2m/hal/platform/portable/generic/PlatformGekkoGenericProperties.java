/*
 * Holds the limits and thresholds of a portable platform, drawn from two sources: hardware
 * identification, read once in the constructor, and a properties file read by load. The
 * constructor fixes the platform, cut-sensor, touch-screen, CPU and OS revisions and the
 * calibration date. Callers must then call load before any getter that returns file values; until
 * then those numbers are zero and the battery temperature maps are empty. load also loads the
 * flash descriptor and checks the mux's PA channel counts against the file. Per-battery
 * temperature thresholds are kept by reference fragment and found by substring match at lookup,
 * and the cut-sensor revision picks which pair of system temperature levels applies.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.capture.properties.PropertiesHelper;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.ICPUProperties;
import fr.m2m.hal.platform.IFirmwareAvailableInfo;
import fr.m2m.hal.platform.IGPUProperties;
import fr.m2m.hal.platform.IOSProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.ITouchScreenProperties;
import fr.m2m.hal.platform.portable.generic.controller.FlashDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses must implement convertTemperatureCutSensorRevision; every other member is implemented
 * here.
 */
public abstract class PlatformGekkoGenericProperties implements IPlatformProperties {

	private final boolean useEmulation;
	private final ITouchScreenProperties touchScreenProperties;
	private final ICPUProperties cpuProperties;
	private final IOSProperties osProperties;
	/**
	 * Created empty in the constructor, filled by load, and exposed to callers as
	 * IFirmwareAvailableInfo.
	 */
	private final FlashDescriptor flashDescritor;

	private int countOfCoderMax;
	private int countOfPAChannelMax;
	private int countOfPAChannelReceptionMax;
	private int countOfPAChannelEmissionMax;
	private int countOfConvChannelMax;
	private int countOfConvChannelEmissionMax;
	private int countOfConvChannelReceptionMax;
	private int countOfCustomChannelTofdMax;
	private double storageSpeedMax;
	private double storageReservedFreeSpaceSize;
	private double physicalMemoryReservedFreeSpaceSize;
	private double pagingFileReservedFreeSpaceSize;
	private double fifoFrameUnprocessedSizeMax;
	private double fifoFrameProcessedSizeMax;
	private double fifoFameToWriteSizeMax;
	private int frameSimulataneousUpdatedCountMax;
	private double monoFIRFreqMin;
	private double monoFIRFreqMax;
	private double paFIRFreqMin;
	private double paFIRFreqMax;
	private boolean apodizationEnabled;
	private double apodizationCoafA4;
	private double apodizationCoafA3;
	private double apodizationCoafA2;
	private double apodizationCoafA1;
	private double apodizationCoafA0;
	/**
	 * These two revisions and the calibration date are fixed in the constructor from hardware
	 * identification and are never changed by load.
	 */
	private final Revision platformRevision;
	private final Revision temperatureCutSensorRevision;
	private final Date calibrationDate;
	private double prfMin;
	private double prfMax;
	private double paPulseTensionMin;
	private double paPulseTensionMax;
	private double convPulseTensionMin;
	private double convPulseTensionMax;

	/**
	 * The mux's PA emission and reception maxima must not exceed the file's values, which load
	 * checks. getCountOfPAChannelReceptionMax reports the mux value, not the file value.
	 */
	private final EnumMuxUS enumMuxUS;

	private int batteryFullLevel;
	private int batteryWarningLevel;
	private int batteryCriticalLevel;
	private int batteryShutdownLevel;

	// System temperature levels per cut sensor revision
	private double systemTemperatureWarningLevel_cutSensorRevA;
	private double systemTemperatureShutdownLevel_cutSensorRevA;
	
	private double systemTemperatureWarningLevel_cutSensorRevB;
	private double systemTemperatureShutdownLevel_cutSensorRevB;

	/**
	 * Keys are the upper-cased text after the property prefix:
	 * "BatteryTemperatureShutdownLevel_abc12" is stored as "ABC12". Because these are HashMaps,
	 * iteration order is unspecified, which matters when several keys match one reference.
	 */
	private final Map<String, Double> batteryTemperatureShutdownLevelMap = new HashMap<String, Double>();
	private final Map<String, Double> batteryTemperatureWarningLevelMap = new HashMap<String, Double>();

	
    private boolean enableGainConvCalibrationLegacy;
	
	
	
	/**
	 * Each constant is passed to a PropertiesHelper getter in load to read the matching value from
	 * the file.
	 */
	public enum PropertyNames {
		
		CountOfCoderMax,
		CountOfPAChannelMax,
		CountOfPAChannelReceptionMax,
		CountOfPAChannelEmissionMax,
		CountOfConvChannelMax,
		CountOfConvChannelEmissionMax,
		CountOfConvChannelReceptionMax,
		CountOfCustomChannelTofdMax,
		StorageSpeedMax,
		StorageReservedFreeSpaceSize,
		PhysicalMemoryReservedFreeSpaceSize,
		PagingFileReservedFreeSpaceSize,
		FifoFrameUnprocessedSizeMax,
		FifoFrameProcessedSizeMax,
		FifoFameToWriteSizeMax,
		FrameSimulataneousUpdatedCountMax,
		MonoFIRFreqMin,
		MonoFIRFreqMax,
		PaFIRFreqMin,
		PaFIRFreqMax,
		ApodizationEnabled,
		ApodizationCoafA4,
		ApodizationCoafA3,
		ApodizationCoafA2,
		ApodizationCoafA1,
		ApodizationCoafA0,
		PrfMin,
		PrfMax,
		PaPulseTensionMin,
		PaPulseTensionMax,
		ConvPulseTensionMin,
		ConvPulseTensionMax,

		// Battery levels
		BatteryFullLevel,
		BatteryWarningLevel,
		BatteryCriticalLevel,
		BatteryShutdownLevel,

		// System temperature levels per cut sensor revision
		SystemTemperatureWarningLevel_CutSensorRevA,
		SystemTemperatureShutdownLevel_CutSensorRevA,
		
		SystemTemperatureWarningLevel_CutSensorRevB,
		SystemTemperatureShutdownLevel_CutSensorRevB,

		EnableGainConvCalibrationLegacy
	}
	/**
	 * Any property whose name starts with one of these prefixes becomes one per-battery entry, so
	 * the file may hold any number of them.
	 */
	private static String battTempShutdownLevelPrefix = "BatteryTemperatureShutdownLevel_";
	private static String battTempWarningLevelPrefix = "BatteryTemperatureWarningLevel_";


	private IGPUProperties gpuProperties;


	/**
	 * The helper objects are built before the revisions are read, and each reads its own revision
	 * from HwIdentification unless emulation is on. The platform and cut-sensor revisions are read
	 * from hardware even under emulation.
	 */
	protected PlatformGekkoGenericProperties(boolean useEmulation, EnumMuxUS enumMuxUS) {

		this.useEmulation = useEmulation;
		this.enumMuxUS = enumMuxUS;

		flashDescritor = new FlashDescriptor();

		touchScreenProperties = createTouchScreenProperties(useEmulation);
		cpuProperties = createCPUProperties(useEmulation);
		osProperties=  createOSProperties(useEmulation);

		// The raw number indexes Revision.values(): 0 gives the first constant, 1 the second. A
		// number equal to or above the count of constants is rejected with HALInternalException.
		int revision = HwIdentification.get().getPlatformRevision();
		if (revision >= IPlatformProperties.Revision.values().length)
			throw new HALInternalException("Invalid platform revision");
		this.platformRevision = IPlatformProperties.Revision.values()[revision];

		int temperatureCutSensorRevision = HwIdentification.get().getTemperatureCutSensorRevision();
		if (temperatureCutSensorRevision >= IPlatformProperties.Revision.values().length)
			throw new HALInternalException("Invalid temperatureCutSensor revision");
		this.temperatureCutSensorRevision = IPlatformProperties.Revision.values()[temperatureCutSensorRevision];

		// getCalibrationDate is asked only when the hardware reports calibration, so a null date
		// is what isCalibrated tests.
		calibrationDate = HwIdentification.get().isCalibrated()
				? HwIdentification.get().getCalibrationDate()
						: null;
	}

	protected boolean useEmulation() { return useEmulation; }

	/**
	 * The useEmulation argument is passed only to the flash descriptor; the helper objects keep
	 * the constructor's flag. An IOException while reading is rethrown as HALInternalException
	 * naming the file's absolute path. If the consistency check fails, the values read before it
	 * stay set and everything after it stays unset.
	 */
	public void load(File propertiesFile, FlashDescriptor.IFlashDescriptorService flashDescriptorService, boolean useEmulation) {

		PropertiesHelper props = new PropertiesHelper();
		try {
			props.load(propertiesFile);
		} catch (IOException e) {
			throw new HALInternalException("Fail to load generic properties file \"" + propertiesFile.getAbsolutePath() + "\" !");
		}

		countOfCoderMax = props.getInt(PropertyNames.CountOfCoderMax);
		countOfPAChannelMax = props.getInt(PropertyNames.CountOfPAChannelMax);
		countOfPAChannelReceptionMax = props.getInt(PropertyNames.CountOfPAChannelReceptionMax);
		countOfPAChannelEmissionMax = props.getInt(PropertyNames.CountOfPAChannelEmissionMax);
		countOfConvChannelMax = props.getInt(PropertyNames.CountOfConvChannelMax);
		countOfConvChannelEmissionMax = props.getInt(PropertyNames.CountOfConvChannelEmissionMax);
		countOfConvChannelReceptionMax = props.getInt(PropertyNames.CountOfConvChannelReceptionMax);
		countOfCustomChannelTofdMax = props.getInt(PropertyNames.CountOfCustomChannelTofdMax);
		storageSpeedMax = props.getDouble(PropertyNames.StorageSpeedMax);
		storageReservedFreeSpaceSize = props.getDouble(PropertyNames.StorageReservedFreeSpaceSize);
		physicalMemoryReservedFreeSpaceSize = props.getDouble(PropertyNames.PhysicalMemoryReservedFreeSpaceSize);
		pagingFileReservedFreeSpaceSize = props.getDouble(PropertyNames.PagingFileReservedFreeSpaceSize);
		fifoFrameUnprocessedSizeMax = props.getDouble(PropertyNames.FifoFrameUnprocessedSizeMax);
		fifoFrameProcessedSizeMax = props.getDouble(PropertyNames.FifoFrameProcessedSizeMax);
		fifoFameToWriteSizeMax = props.getDouble(PropertyNames.FifoFameToWriteSizeMax);
		frameSimulataneousUpdatedCountMax = props.getInt(PropertyNames.FrameSimulataneousUpdatedCountMax);
		monoFIRFreqMin = props.getDouble(PropertyNames.MonoFIRFreqMin);
		monoFIRFreqMax = props.getDouble(PropertyNames.MonoFIRFreqMax);
		paFIRFreqMin = props.getDouble(PropertyNames.PaFIRFreqMin);
		paFIRFreqMax = props.getDouble(PropertyNames.PaFIRFreqMax);
		apodizationEnabled = props.getBool(PropertyNames.ApodizationEnabled);
		apodizationCoafA0 = props.getDouble(PropertyNames.ApodizationCoafA0);
		apodizationCoafA1 = props.getDouble(PropertyNames.ApodizationCoafA1);
		apodizationCoafA2 = props.getDouble(PropertyNames.ApodizationCoafA2);
		apodizationCoafA3 = props.getDouble(PropertyNames.ApodizationCoafA3);
		apodizationCoafA4 = props.getDouble(PropertyNames.ApodizationCoafA4);
		prfMin = props.getDouble(PropertyNames.PrfMin);
		prfMax = props.getDouble(PropertyNames.PrfMax);
		paPulseTensionMin = props.getDouble(PropertyNames.PaPulseTensionMin);
		paPulseTensionMax = props.getDouble(PropertyNames.PaPulseTensionMax);
		convPulseTensionMin = props.getDouble(PropertyNames.ConvPulseTensionMin);
		convPulseTensionMax = props.getDouble(PropertyNames.ConvPulseTensionMax);
		

		// The flash descriptor is loaded before the channel check, so a failed check still leaves
		// it loaded.
		flashDescritor.load(flashDescriptorService, useEmulation);


		// Verify consistency
		if (enumMuxUS.getCountOfPAChannelEmissionMax() > countOfPAChannelEmissionMax)
			throw new HALInternalException("Incoherent count of PA channel emission");
		if (enumMuxUS.getCountOfPAChannelReceptionMax() > countOfPAChannelReceptionMax)
			throw new HALInternalException("Incoherent count of PA channel reception");

		batteryFullLevel = props.getInt(PropertyNames.BatteryFullLevel);
		batteryWarningLevel = props.getInt(PropertyNames.BatteryWarningLevel);
		batteryCriticalLevel = props.getInt(PropertyNames.BatteryCriticalLevel);
		batteryShutdownLevel = props.getInt(PropertyNames.BatteryShutdownLevel);

		//CutSensorRevA
		systemTemperatureWarningLevel_cutSensorRevA = props.getDouble(PropertyNames.SystemTemperatureWarningLevel_CutSensorRevA);
		systemTemperatureShutdownLevel_cutSensorRevA = props.getDouble(PropertyNames.SystemTemperatureShutdownLevel_CutSensorRevA);
		//CutSensorRevB
		systemTemperatureWarningLevel_cutSensorRevB = props.getDouble(PropertyNames.SystemTemperatureWarningLevel_CutSensorRevB);
		systemTemperatureShutdownLevel_cutSensorRevB = props.getDouble(PropertyNames.SystemTemperatureShutdownLevel_CutSensorRevB);

		// Every property name is scanned, and a name matching a prefix has its value parsed with
		// Double.valueOf, which throws NumberFormatException on text that is not a number. Two
		// names whose suffixes differ only in case share one key, and the last one scanned wins.
		// Calling load again overwrites entries but never removes old ones.
		Enumeration<?> e = props.propertyNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			// Get battery temperature warning levels
			if (name.startsWith(battTempWarningLevelPrefix))
			{
				batteryTemperatureWarningLevelMap.put(removePrefix(name,battTempWarningLevelPrefix).toUpperCase(), Double.valueOf(props.getProperty(name)));
			}

			// Get battery temperature shutdown levels
			if (name.startsWith(battTempShutdownLevelPrefix))
			{
				batteryTemperatureShutdownLevelMap.put(removePrefix(name,battTempShutdownLevelPrefix).toUpperCase(), Double.valueOf(props.getProperty(name)));
			}
		}

		
		enableGainConvCalibrationLegacy = props.getBool(PropertyNames.EnableGainConvCalibrationLegacy);
		
	}

	/**
	 * Emulation forces revision -1, so the touch screen reports no device and no test mode. Real
	 * revisions 0 and 1 have test mode; any other non-negative revision has a touch screen without
	 * it.
	 */
	private ITouchScreenProperties createTouchScreenProperties(final boolean useEmulation) {
		return new ITouchScreenProperties() {

			final int touchScreenRevision;

			{
				touchScreenRevision = useEmulation ? -1 : HwIdentification.get().getTouchScreenRevision();
			}

			@Override
			public boolean hasTestMode() {
				switch (touchScreenRevision) {
				case 0 :
					return true;
				case 1 :
					return true;
				default :
					return false;
				}
			}

			@Override
			public boolean hasLinearizationMode() {
				return !useEmulation;
			}

			@Override
			public boolean hasCalibrationMode() {
				return !useEmulation;
			}

			@Override
			public boolean hasTouchScreen() {
				return touchScreenRevision >= 0;
			}
		};
	};

	/**
	 * Mapping: -1 (emulation) and 2 give B, 0 and 1 give A, and any other number, such as 3, gives
	 * C.
	 */
	private ICPUProperties createCPUProperties(final boolean useEmulation) {
		return new ICPUProperties() {

			final int cpuRevision;

			{
				cpuRevision = useEmulation ? -1 : HwIdentification.get().getCPURevision();
			}

			@Override
			public Revision getRevision() {
				switch (cpuRevision) {
				case -1 :
					return Revision.B;
				case 0 :
					return Revision.A;
				case 1 :
					return Revision.A;
				case 2 :
					return Revision.B;
				default :
					return Revision.C;
				}
			}
		};
	};

	/**
	 * Revision 0 maps to A and every other value, including emulation's -1, to B. A Windows access
	 * session is reported only on a real system whose OS revision is not A.
	 */
	private IOSProperties createOSProperties(final boolean useEmulation) {
		return new IOSProperties() {

			final int osRevision;

			{
				osRevision = useEmulation ? -1 : HwIdentification.get().getOSRevision();
			}

			@Override
			public Revision getRevision() {
				switch (osRevision) {
				case 0 :
					return Revision.A;
				default :
					return Revision.B;
				}
			}

			@Override
			public boolean hasWindowsAccessSession() {
				return !useEmulation && getRevision() != Revision.A;
			}

			@Override
			public boolean isRealSystem() {
				return !useEmulation;
			}
		};
	}

	public ITouchScreenProperties getTouchScreenProperties() {
		return touchScreenProperties;
	}

	public ICPUProperties getCPUProperties() {
		return cpuProperties;
	}

	public IOSProperties getOSProperties() {
		return osProperties;
	}

	@Override
	public int getCountOfCoderMax() { return countOfCoderMax; }

	@Override
	public int getCountOfPAChannelMax() { return countOfPAChannelMax; }



	@Override
	public int getCountOfPAChannelEmissionMax() { return countOfPAChannelEmissionMax; }

	/**
	 * After a successful load this value is at most getCountOfMUXPAChannelReceptionMax, which
	 * returns the file's own figure.
	 */
	@Override
	public int getCountOfPAChannelReceptionMax() { return enumMuxUS.getCountOfPAChannelReceptionMax(); }	

	@Override
	public int getCountOfMUXPAChannelReceptionMax() { return countOfPAChannelReceptionMax; }

	public int getCountOfConvChannelMax() { return countOfConvChannelMax; }

	public int getCountOfConvChannelEmissionMax() { return countOfConvChannelEmissionMax; }

	public int getCountOfConvChannelReceptionMax() { return countOfConvChannelReceptionMax; }

	@Override
	public double getStorageSpeedMax() { return storageSpeedMax; }

	public double getStorageReservedSize() { return storageReservedFreeSpaceSize; }

	@Override
	public double getPhysicalMemoryReservedFreeSpaceSize() { return physicalMemoryReservedFreeSpaceSize; }

	@Override
	public double getPagingFileReservedFreeSpaceSize() { return pagingFileReservedFreeSpaceSize; }

	@Override
	public double getFifoFrameUnprocessedSizeMax() { return fifoFrameUnprocessedSizeMax; }

	@Override
	public double getFifoFrameProcessedSizeMax() { return fifoFrameProcessedSizeMax; }

	@Override
	public double getFifoFameToWriteSizeMax() { return fifoFameToWriteSizeMax; }

	public int getFrameSimulataneousUpdatedCountMax() { return frameSimulataneousUpdatedCountMax; }

	@Override
	public double getMonoFIRFreqMin() {	return monoFIRFreqMin; }

	@Override
	public double getMonoFIRFreqMax() { return monoFIRFreqMax; }

	@Override
	public double getPaFIRFreqMin() { return paFIRFreqMin; }

	@Override
	public double getPaFIRFreqMax() { return paFIRFreqMax; }

	@Override
	public boolean getFIRApodizationEnabled() { return apodizationEnabled; }

	@Override
	public double getFIRApodizationCoefA0() { return apodizationCoafA0; }

	@Override
	public double getFIRApodizationCoefA1() { return apodizationCoafA1; }

	@Override
	public double getFIRApodizationCoefA2() { return apodizationCoafA2; }

	@Override
	public double getFIRApodizationCoefA3() { return apodizationCoafA3; }

	@Override
	public double getFIRApodizationCoefA4() { return apodizationCoafA4; }

	/**
	 * The descriptor's content reflects the last call to load.
	 */
	public IFirmwareAvailableInfo getFirmwareAvailableInfo() { return flashDescritor; }

	public Revision getRevision() {	return platformRevision; }

	public boolean isCalibrated() { return calibrationDate != null; }

	public Date getCalibrationDate() {
		return calibrationDate;
	}

	@Override
	public double getPrfMin() {
		return prfMin;
	}

	public double getPrfMax() {
		return prfMax;
	}

	public double getPaPulseTensionMin() {
		return paPulseTensionMin;
	}

	public double getPaPulseTensionMax() {
		return paPulseTensionMax;
	}

	/**
	 * The group count here is fixed at 2, and the per-group getters below split the total range
	 * evenly between the groups.
	 */
	@Override
	public int getPaPulseTensionGroupCount() {
		return 2;
	}

	@Override
	public double getPaPulseTensionMinPerGroup(int groupIdx) {
		return paPulseTensionMin / 2.0;
	}

	@Override
	public double getPaPulseTensionMaxPerGroup(int groupIdx) {
		return paPulseTensionMax / 2.0;
	}

	
	
	@Override
	public double getConvPulseTensionMin() {
		return convPulseTensionMin;
	}

	@Override
	public double getConvPulseTensionMax() {
		return convPulseTensionMax;
	}
	
	
	
	
	public int getBatteryFullLevel() {
		return batteryFullLevel;
	}

	public int getBatteryWarningLevel() {
		return batteryWarningLevel;
	}

	public int getBatteryCriticalLevel() {
		return batteryCriticalLevel;
	}

	public int getBatteryShutdownLevel() {
		return batteryShutdownLevel;
	}

	/**
	 * Cut-sensor revision A uses the RevA level; any other revision uses the RevB level.
	 */
	public double getSystemTemperatureWarningLevel() {
		return 	getTemperatureCutSensorRevision() == Revision.A ? systemTemperatureWarningLevel_cutSensorRevA : systemTemperatureWarningLevel_cutSensorRevB;
	}

	public double getSystemTemperatureShutdownLevel() {
		return 	getTemperatureCutSensorRevision() == Revision.A ? systemTemperatureShutdownLevel_cutSensorRevA : systemTemperatureShutdownLevel_cutSensorRevB;
	}
	
	public Revision getTemperatureCutSensorRevision() {
		return temperatureCutSensorRevision;
	} 

	/**
	 * The reference is upper-cased and matched against keys by substring: "pack-abc12-x" becomes
	 * "PACK-ABC12-X", which contains the key "ABC12". With no match, the lookup gets null, a
	 * message is logged, and the highest level in the map is returned. If the map is empty,
	 * Collections.max throws NoSuchElementException. A null batteryRef throws
	 * NullPointerException.
	 */
	public double getBatteryTemperatureWarningLevel(String batteryRef) {
		Double level =  batteryTemperatureWarningLevelMap.get( getFirstMatchKey( batteryTemperatureWarningLevelMap,batteryRef.toUpperCase()) ); 
		if (level==null) 
		{
			System.err.println("No temperature warning level for battery ref : "+batteryRef);
			return  Collections.max(batteryTemperatureWarningLevelMap.values());
		}
		else return level;
	}

	public int getCountOfCustomChannelTofdMax() { 
		return countOfCustomChannelTofdMax;
	}
	protected abstract double convertTemperatureCutSensorRevision(int revision);

	/**
	 * Same matching and fallback as the warning lookup, but over the shutdown map: an unmatched
	 * reference gets the highest shutdown level, and an empty map makes Collections.max throw.
	 */
	public double getBatteryTemperatureShutdownLevel(String batteryRef) {
		Double level = batteryTemperatureShutdownLevelMap.get(getFirstMatchKey(batteryTemperatureShutdownLevelMap, batteryRef.toUpperCase()));
		if (level==null)
		{
			System.err.println("No temperature shutdown level for battery ref : "+batteryRef);
			return  Collections.max(batteryTemperatureShutdownLevelMap.values());
		}
		else return level;
	}

	/**
	 * Default GPU properties: no compatible GPU
	 */
	public IGPUProperties getGPUProperties() {
		// The object is built on the first call and the same instance is returned afterwards.
		// Subclasses can override this method to report a compatible GPU.
		if (gpuProperties == null) {
			gpuProperties = new IGPUProperties() {
				@Override
				public boolean hasGPUCompatible() {
					return false;
				}
			};
		}

		return gpuProperties;
	}
	
	@Override
	public boolean enableGainConvCalibrationLegacy() { 
		return enableGainConvCalibrationLegacy;
	}
	

	/************** Utils ***************/
	private String getFirstMatchKey(Map<String, Double> map, String ref) {
		// Returns the first key, in map iteration order, that occurs inside ref, or null if none
		// does. With keys "ABC" and "ABC12", the reference "ABC12" matches both, and which one is
		// returned depends on HashMap order.
		for (String key : map.keySet()) 
			if (ref.contains(key)) return key;
		return null;
	}

	/**
	 * It does not check that s starts with prefix; load calls it only after a startsWith test. A
	 * null argument returns s unchanged.
	 */
	private static String removePrefix(String s, String prefix) {		
		if (s==null || prefix==null) return s;				
		return s.substring(prefix.length());		
	}




}
