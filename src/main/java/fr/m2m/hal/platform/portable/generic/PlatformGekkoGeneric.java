/*
 * Drives one acquisition platform. It opens and closes hardware sessions through a data provider
 * (real or emulated), selects one firmware support per category, forwards settings to it and runs
 * the acquisition pipeline. The expected call order is selectFirmware, openFirmware, configure or
 * configurePartial, start, repeated lock/unlock of visualization or lossless frames, stop, then
 * saveAcquisitionFile or deleteAcquisitionFile for recordings, and finally closeFirmware and
 * unselectFirmware. Frames flow from the ring buffer through an extractor into the unprocessed
 * pool and are processed into the processed pool. From there they either go to the SSD writer when
 * marked for recording or return to the generator pool. Each settings change bumps a major or
 * minor settings id passed to post-processing and firmware, and locked frames whose header carries
 * another major id are discarded.
 */
package fr.m2m.hal.platform.portable.generic;

import static com.sun.jna.platform.win32.WinBase.WAIT_OBJECT_0;
import static com.sun.jna.platform.win32.WinError.WAIT_TIMEOUT;
import static fr.cea.impact.core.LogSettings.printLn;
import static fr.cea.impact.core.LogSettings.printLnCond;
import static fr.cea.impact.core.LogSettings.resetCond;
import static fr.m2m.hal.platform.portable.lowlevel.NativeMethods.PeriodBegin;
import static fr.m2m.hal.platform.portable.lowlevel.NativeMethods.PeriodEnd;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import fr.cea.impact.core.KeyboardShortcuts;
import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.MapKey2;
import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.cea.impact.core.utils.maths.MathUtil;
import fr.hcm.client.IHCMSystem;
import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.EAcquisitionStatus;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.IAutoStopCondition;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.IPlatformAcquisitionEngine;
import fr.m2m.hal.access.CaptureFrameExtractorFactory;
import fr.m2m.hal.access.CaptureFrameInfo;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALFlashAccessException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALOpenSessionException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.APlatformGeneric;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.IPlatformConnection;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameLocker;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FramePool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameProcessPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameProcessor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HALOutOfMemoryException;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HealthMonitor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.IFrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.IFramePool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.RingBuffer;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.RingBufferLosslessExtractor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.RingBufferVisuExtractor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.SSDWriter;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderLogWrapper;
import fr.m2m.hal.platform.portable.generic.controller.FlashDescriptor;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.tools.HighPerformanceDataProcessing;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * One object plays several roles: getSettingsGenerator and getAcquisitionEngine both return this,
 * so settings calls and acquisition calls reach the same state and the same checks on
 * currentFirwmareSupport.
 */
public abstract class PlatformGekkoGeneric extends APlatformGeneric implements ISettingsAjuster, IPlatformAcquisitionEngine, ISettingsGeneratorPortable, IPlatformBufferProvider
{
    /**
     * Not final because dispose terminates the system and sets it to null; later calls to
     * getHCMSystem then return null.
     */
    private IHCMSystem hcmSystem;
    
    /**
     * Every hardware call in this class goes through this provider, which the constructor wraps in
     * DataProviderLogWrapper around the instance returned by createDataProvider.
     */
    private final IDataProvider dataProvider;
    
    private final IHardwareCalibrationManager hardwareCalibrationManager;
    
    /**
     * Parent folder of the platform properties file, the calibration folder and one FW<category>
     * folder per firmware category.
     */
    protected final File platformRoot;
    
    /**
     * Set by selectFirmware and cleared by unselectFirmware; most settings methods throw
     * HALException while it is null, and a few dereference it directly.
     */
    protected IFirmwareGenericSupport currentFirwmareSupport;
    
    /**
     * Key into fwSupportCheckMap, so it must be set by selectFirmware before openFirmware runs the
     * calibration check.
     */
    private EnumFirmwareCategory firmwareCategory;
    
    private static final String PLATFORM_PROPERTIES_FILENAME = "platform.properties";

    /**
     * Loaded once in the constructor from platform.properties; it supplies the coder count, the
     * firmware slot table and health monitor limits.
     */
    private final PlatformGekkoGenericProperties properties;
    
    // Default calibration root folder
    private static final String PLATFORM_CALIBRATION_ROOT = "Calibration";
    
    /**
     * Resolves to platformRoot/Calibration and is exposed to subclasses through
     * getDefaultCalibrationRootFile.
     */
    private final File defaultCalibrationRootFile;
    
    // slot to write firmware to
    private int slotIdx = -1;
    
    /**
     * Guards the pairing of openFirmware and closeFirmware; isFirmwareOpened instead asks the
     * provider whether a session is open.
     */
    private boolean firmwareOpened = false;
    
    /**
     * When true the constructor opens no hardware session, openFirmware passes the current process
     * id, external events are ignored and allocateBuffer passes false.
     */
    private final boolean useEmulation;
    
    /**
     * Multiplexer configuration given at construction and only returned by getMuxUS.
     */
    private final EnumMuxUS enumMuxUS;
    
    /**
     * Filled once by the constructor with one support per available category; selectFirmware only
     * looks entries up, so categories cannot be added later.
     */
    private final Map<EnumFirmwareCategory, IFirmwareGenericSupport> fwSupportMap = new HashMap<>();
    
    /**
     * Records categories whose calibration was already checked, so checkCalibration runs at most
     * once per category for the life of this instance.
     */
    private final Map<EnumFirmwareCategory, Boolean> fwSupportCheckMap = new HashMap<>();
    
    /**
     * Static, so only the first openFirmware in the JVM passes force=true to openSession; every
     * later open, on any instance, passes false.
     */
    private static boolean forceReprogrammation = true;
    
    /**
     * Direct buffer of countOfCoderMax ints in native order, shared by all coder getters and
     * setters; each call rewinds it and overwrites its content.
     */
    private ByteBuffer      coderValueBB = null;
    /**
     * Scratch array for setCoderValue, allocated on first use with countOfCoderMax entries and
     * zeroed before each write.
     */
    private int[]           coderValues = null;
    
    /**
     * Handles data file opening, merging and regeneration; the three file methods only delegate to
     * it.
     */
    private final PlatformGekkoGenericFrameServices frameServices;
    
    /**
     * Source of all acquired frames; initialized per acquisition with the firmware frame size and
     * frame version, started and stopped around pauses and settings updates.
     */
    private final RingBuffer losslessRingBuffer;
    
    
    /**
     * Moves frames from losslessStreamFrameUnprocessed to losslessStreamFrameProcessed while a
     * lossless mode runs.
     */
    private final FrameProcessPool frameProcessPool;
    
    /**
     * Processes visualization frames on the calling thread inside lockVisualizationData when the
     * lossless pipeline is not running.
     */
    private final FrameProcessor frameProcessor;
    
    /**
     * Drains losslessStreamFrameToWrite into the temporary recording file opened by start.
     */
    private final SSDWriter ssdWriter;
    
    /**
     * Feeds visualizationFrameLocker; active in VISUALIZATION and while a recording is paused.
     */
    private final RingBufferVisuExtractor ringBufferVisuExtractor;
    
    /**
     * Feeds losslessStreamFrameUnprocessed and reports to the health monitor; active in
     * VISUALIZATION_WITH_LOSSLESS and unpaused recordings.
     */
    private final RingBufferLosslessExtractor ringBufferLosslessExtractor;
    
    /**
     * Watches the three lossless pools and is re-initialized with the firmware frame size at each
     * start; checkAcquisitionStatus reports MEMORY_FULL from it.
     */
    private HealthMonitor healthMonitor;
    
    /**
     * Processed lossless frames; lockLosslessFrame pops from it, taking ownership, while
     * lockVisualizationData only peeks at its newest frame.
     */
    final private IFramePool losslessStreamFrameProcessed = new FramePool();
    /**
     * Frames marked for recording by unlockLosslessFrame, waiting for the SSD writer.
     */
    final private IFramePool losslessStreamFrameToWrite   = new FramePool();
    /**
     * Raw frames from the lossless extractor waiting for the process pool; internalStop waits for
     * it to empty before stopping the pool.
     */
    final private IFramePool losslessStreamFrameUnprocessed  = new FramePool();
    
    /**
     * Owns the frame buffers shared by all stages; any frame that leaves the pipeline without
     * being recorded must be handed back with setFrameAsAvailable.
     */
    final IFrameGeneratorPool frameGeneratorPool;
    
    /**
     * Null while no acquisition exists. internalStop resets it in the visualization modes,
     * closeAcquisitionStream resets it for recordings, and the first resume turns RECORDING_PAUSED
     * into RECORDING.
     */
    private EAcquisitionMode acquisitionMode = null;
    
    /**
     * Set by pause, cleared by resume and internalStop; pause and resume throw when it already
     * holds the requested state.
     */
    private boolean acquisitionPaused = false;
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////// visualiazionFrame context
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean visualizationFrameReadLocked;
    /**
     * Cached from the first accepted visualization frame and reused until clearFrameContext drops
     * it after a settings update or a fresh start.
     */
    private IFrameInfo visualizationFrameInfo;
    /**
     * Built lazily like visualizationFrameInfo and dropped at the same times.
     */
    private IFrameExtractor visualizationFrameExtractor;
    /**
     * Header frame id of the visualization frame currently locked; only readable while the lock is
     * held.
     */
    private int visualizationFrameId;
    /**
     * True only when the locked buffer came from visualizationFrameLocker and so belongs to this
     * class; peeked processed frames stay owned by their pool and must not be released.
     */
    private boolean visualizationFrameMustBeReleased;
    
    /**
     * Holds visualization frames produced by ringBufferVisuExtractor until lockVisualizationData
     * takes one.
     */
    private FrameLocker visualizationFrameLocker;
    
    ////////////////////////////////////////////////////////////////////////////////////////////////    
    //////////// losslessFrame context
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    private boolean losslessFrameReadLocked;
    /**
     * Set by markLosslessLockedFrameIdToRecording and reset at each lock; unlockLosslessFrame uses
     * it to send the buffer to the write pool instead of back to the generator pool.
     */
    private boolean losslessLockedFrameMarked;
    /**
     * Header frame id of the locked lossless frame, also used to address peak data when writing
     * peak files.
     */
    private int losslessFrameId;
    /**
     * Cached description of lossless frames, built from the first accepted frame after each
     * clearFrameContext.
     */
    private IFrameInfo losslessFrameInfo;
    /**
     * Same object as the first losslessFrameInfo of a recording, but not dropped by
     * clearFrameContext, so saveAcquisitionFile can still finalize peak files after settings
     * changes.
     */
    private IFrameInfo recordingFrameInfo;
    /**
     * Cached extractor for lossless frames, rebuilt after clearFrameContext like
     * losslessFrameInfo.
     */
    private IFrameExtractor losslessFrameExtractor;
    
    /**
     * Set at the start of every internalStop, manual or automatic, and cleared by start; while
     * set, pause, resume and internalStop return without doing anything.
     */
    private boolean recordStoppedAutomatically = false;
    
    /**
     * Polled at each lockLosslessFrame; when reached, the frame is released and the acquisition
     * autostops. configure and clearAutoStopCondition reset it.
     */
    private IAutoStopCondition autoStopCondition;

    /**
     * Set when getExternalAcquisitionEvent has already paused locally, so the next pause() call
     * from the client only clears this flag.
     */
    private boolean externalEventPause = false;

    /**
     * Counterpart of externalEventPause for resume().
     */
    private boolean externalEventResume = false;

    /**
     * Only changed by enableExternalAcquisitionEvents; when false getExternalAcquisitionEvent
     * reports NoEvent without querying the provider.
     */
    private boolean externalAcquisitionEventEnabled = false;
    
    /**
     * Reused wrapper returned by lockVisualizationData; its buffer is swapped at each lock, so a
     * caller must not keep it past unlockVisualizationData.
     */
    private final Frame frameVisualizationLocked = new Frame();
    
    /**
     * Reused wrapper returned by lockLosslessFrame, emptied at each unlock.
     */
    private final Frame frameLosslessLocked      = new Frame();
    
    /**
     * Counts frames handed to the write pool since a fresh start; in RECORDING_SNAPSHOT the first
     * lock after it turns positive triggers the autostop.
     */
    private int frameToRecordingCount;
    
    /**
     * Starts at -1 so the first configure makes it 0; bumped by configure and by partial changes
     * that alter stream structure. Being a short, it wraps from 32767 to -32768.
     */
    private short currentSettingsMajorId = -1;
    /**
     * Reset to 0 on every major bump and incremented by partial changes that keep the stream
     * structure.
     */
    private short currentSettingsMinorId = -1;
    
    /**
     * Set at a fresh recording start so that the first frame marked in RECORDING or
     * RECORDING_PAUSED creates the temporary peak files.
     */
    private boolean buildPeakRecordingFiles;
    /**
     * Temporary peak file per (salvoId, dataId), created by buildPeakRecordingFiles and read back
     * by finalizePeakRecording.
     */
    private final Map<MapKey2<Integer, Integer>, File> peakRecordingFileMap = new HashMap<>();
    /**
     * Reusable per-frame buffer per (salvoId, dataId), sized two floats per shot; cleared whenever
     * peak files are rebuilt or finalized, so sizes follow the current shot counts.
     */
    private final Map<MapKey2<Integer, Integer>, ByteBuffer> peakRecordingBufferMap = new HashMap<>();

    /**
     * Create and return a data provider.
     */
    protected abstract IDataProvider createDataProvider(int platformId, int cpuRevision);
    
    /**
     * Order matters. The provider must exist before the temporary session that reads flash
     * descriptors for the properties. The properties must be loaded before the calibration
     * manager, coder buffer and health monitor use them. The pools must exist before the stages
     * wired to them. A failed session open throws HALOpenSessionException before anything else is
     * built.
     */
    protected PlatformGekkoGeneric(File halRoot, File tmpRoot, String platformDirName, EnumMuxUS enumMuxUS, boolean useEmulation,
            PlatformGekkoGenericProperties properties, IHCMSystem hcmSystem, List<EnumFirmwareCategory> categoryAvailable)
    {
        super(halRoot, tmpRoot);
        this.hcmSystem = hcmSystem;
        this.useEmulation = useEmulation;
        this.enumMuxUS = enumMuxUS;
        
        // The platform id and CPU revision select the provider implementation through the
        // subclass's createDataProvider.
        int nPlatformId = HwIdentification.get().getPlatformId();
        int nCPURevision = HwIdentification.get().getCPURevision();
        
        frameServices = new PlatformGekkoGenericFrameServices();
        
        dataProvider = new DataProviderLogWrapper(createDataProvider(nPlatformId, nCPURevision));
        
        this.platformRoot = new File(halRoot, platformDirName);
        this.defaultCalibrationRootFile = new File(platformRoot, PLATFORM_CALIBRATION_ROOT);
        
        this.properties = properties;
        
        // Power saving is disabled before any hardware session is opened.
        setPowerSaveMode(EnumPowerSaveMode.PSM_None);
        
        // A short session with pid -1, slot -1 and no forcing is opened only so the properties can
        // read flash versions and timestamps; emulation skips it.
        if (!useEmulation && !openSession(-1, -1, false))
        {
            throw new HALOpenSessionException();
        }
        
        // Lets the properties query each flash slot's version and timestamp through the wrapped
        // provider without depending on this class.
        FlashDescriptor.IFlashDescriptorService flashDescriptorService = new FlashDescriptor.IFlashDescriptorService()
        {
            @Override
            public int getFlashVersion(int slot)
            {
                return PlatformGekkoGeneric.this.getDataProvider().getFlashVersion(slot);
            }

            @Override
            public int getFlashTimestamp(int slot)
            {
                return PlatformGekkoGeneric.this.getDataProvider().getFlashTimestamp(slot);
            }
        };
        this.properties.load(new File(platformRoot, PLATFORM_PROPERTIES_FILENAME), flashDescriptorService, useEmulation);
        
        if (!useEmulation)
        {
            // Closed again so that openFirmware can later open a session on the slot chosen by
            // selectFirmware.
            closeSession();
        }
        
        this.hardwareCalibrationManager = createHardwareCalibrationManager(this.dataProvider, this.properties);
        // Sized for every coder as an int; for example five coders give 20 bytes. Native order
        // keeps the int views consistent with the provider's layout.
        this.coderValueBB = ByteBuffer.allocateDirect(Integer.BYTES*properties.getCountOfCoderMax());
        this.coderValueBB.order(ByteOrder.nativeOrder());
        
        // Paired with HPDP_Terminate in dispose.
        HighPerformanceDataProcessing.HPDP_Initialize();
        this.healthMonitor  = new HealthMonitor(this.losslessStreamFrameUnprocessed, this.losslessStreamFrameProcessed, this.losslessStreamFrameToWrite, 
                getHCMSystem(), this.properties);
        this.frameGeneratorPool = new FrameGeneratorPool(healthMonitor);
        
        // The writer consumes losslessStreamFrameToWrite and returns written buffers through
        // frameGeneratorPool.
        this.ssdWriter = new SSDWriter(losslessStreamFrameToWrite, frameGeneratorPool, this);
        
        this.losslessRingBuffer = new RingBuffer(getDataProvider(), this);
        
        // The process pool links the unprocessed and processed pools that the health monitor also
        // watches.
        this.frameProcessPool = new FrameProcessPool(frameGeneratorPool, this.losslessStreamFrameUnprocessed, this.losslessStreamFrameProcessed);
        this.frameProcessor = new FrameProcessor(frameGeneratorPool);
        
        this.visualizationFrameLocker = new FrameLocker(frameGeneratorPool);

        // Initialize ring buffer extractors
        this.ringBufferVisuExtractor = new RingBufferVisuExtractor(frameGeneratorPool, losslessRingBuffer, visualizationFrameLocker);
        // Both extractors read the same ring buffer; start, pause and resume decide which of them
        // runs at a time.
        this.ringBufferLosslessExtractor = new RingBufferLosslessExtractor(frameGeneratorPool, losslessRingBuffer, losslessStreamFrameUnprocessed, healthMonitor);
        
        // One firmware support per listed category, each rooted in its own FW<category> folder; a
        // category listed twice throws HALInternalException.
        for (EnumFirmwareCategory category : categoryAvailable)
        {
            File fwRoot = new File(platformRoot, createFWDirName(category));
            
            IFirmwareGenericSupport fwSupport = createGekkoFWSupport(category, useEmulation, fwRoot, this, this.dataProvider);
            
            if (this.fwSupportMap.containsKey(category))
            {
                throw new HALInternalException("FW Category duplicated !");
            }
            this.fwSupportMap.put(category, fwSupport);
        }

        // Diagnostic keyboard shortcuts: pool sizes, settings mapping refresh, processing context
        // export and coder timer start and stop.
        KeyboardShortcuts.addKeyboardShorcut("HALPP - export FramePool Stats", true, true, true, KeyEvent.VK_V, new Runnable() {
            @Override
            public void run()
            {
                logFramePoolStats();                
            }    
        }, true);
        
        KeyboardShortcuts.addKeyboardShorcut("HALPP - Update Settings/Groups mapping", true, true, true, KeyEvent.VK_S, new Runnable() {
            @Override
            public void run()
            {
                updateSettingsMapping();              
            }    
        });
        
        // Deletes earlier HPDP_ files from the runtime HAL log folder under GEK_APP_HOME, then has
        // the pool and display processors export fresh context files there.
        KeyboardShortcuts.addKeyboardShorcut("Export HDPD Context", true, true, false, KeyEvent.VK_H, new Runnable() {
            @Override
            public void run()
            {
                String rootDir = System.getenv("GEK_APP_HOME") + "\\log\\runtime\\HAL\\";
            
                // Listing and deletion errors are only printed, so the context export still runs
                // when cleanup fails.
                try (Stream<Path> stream = Files.list(Paths.get(rootDir)))
                {
                    stream
                    .filter(file -> !Files.isDirectory(file))
                    .forEach( file -> {
                        try
                        {
                            String fname = file.getFileName().toString();
                            printLn(fname);
                            if (fname.startsWith("HPDP_"))
                            {
                                printLn("Delete <"+file.getFileName()+"> file");
                                Files.delete(file);
                            }
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                        }
                    });
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }

                
                frameProcessPool.exportContext(rootDir, "Pool");
                frameProcessor.exportContext(rootDir, "Display");
            }    
        });
        
        KeyboardShortcuts.addKeyboardShorcut("DP - Start Coder Time", true, true, false, KeyEvent.VK_T, new Runnable() {
            @Override
            public void run()
            {
                getDataProvider().startStopTimer(true); 
            }    
        });
        
        KeyboardShortcuts.addKeyboardShorcut("DP - Stop Coder Time", true, true, true, KeyEvent.VK_T, new Runnable() {
            @Override
            public void run()
            {
                getDataProvider().startStopTimer(false); 
            }    
        });
    }
    
    /**
     * Serial number taken from the system name of the HCM system.
     */
    public String getSN()
    {
        return getHCMSystem().getSystemName();
    }
    
    public void logFramePoolStats()
    {
        printLn("FramePool losslessStreamFrameProcessed size = "+this.losslessStreamFrameProcessed.size());
        printLn("FramePool losslessStreamFrameToWrite size = "+this.losslessStreamFrameToWrite.size());
        printLn("FramePool losslessStreamFrameUnprocessed size = "+this.losslessStreamFrameUnprocessed.size());
    }
    
    /**
     * Limits forwarded to the health monitor, which watches the lossless pools.
     */
    public void setFifoMaxFrameCount(int frameCount)
    {
        healthMonitor.setMaxFrameCount(frameCount);
    }
    
    public void resetFifoMaxFrameCount()
    {
        healthMonitor.resetMaxFrameCount();
    }
    
    /**
     * Frames marked for recording and not yet written by the SSD writer.
     */
    public int getFrameToBeRecordedCount()
    {
        return losslessStreamFrameToWrite.size();
    }

    public int getLosslessFrameProcessedCount()
    {
        return losslessStreamFrameProcessed.size();
    }
    
    public int getLosslessFrameUnProcessedCount()
    {
        return losslessStreamFrameUnprocessed.size();
    }
    
    /**
     * Timer value read from the provider.
     */
    public int getHardwareTimestamp()
    {
        return dataProvider.timerAcquisition();
    }

    public boolean isFirmwareAvailable(EnumFirmwareCategory category)
    {
        return fwSupportMap.containsKey(category);
    }
    
    /**
     * Callers should check isFirmwareAvailable first: an unknown category gives a null support,
     * and the call on it then throws.
     */
    public IHALFirmwareProperties getFirmwareProperties(EnumFirmwareCategory category)
    {
        return fwSupportMap.get(category).getProperties();
    }

    public IHALFirmwareTools getFirmwareTools(EnumFirmwareCategory category)
    {
        return fwSupportMap.get(category).getFwTools();
    }
    
    /**
     * Times the HCM call with the shared chrono and logs the delay under the mode name.
     */
    protected boolean setPowerSaveMode(EnumPowerSaveMode enumPowerSaveMode)
    {
        LogSettings.chrono.start();
        boolean res = getHCMSystem().setPowerSaveMode(enumPowerSaveMode);
        LogSettings.chrono.stop();
        printLn(LogSettings.chrono.getDeltaMsStr("[POWER SAVE MODE]["+enumPowerSaveMode.name()+"]"));

        return res;
    }
    
    protected abstract IHardwareCalibrationManager createHardwareCalibrationManager(IDataProvider dataProvider, IPlatformProperties properties);
    
    protected File getDefaultCalibrationRootFile()
    {
        return this.defaultCalibrationRootFile;
    }
    
    public IHCMSystem getHCMSystem()
    {
        return this.hcmSystem;
    }

    protected IHardwareCalibrationManager getHardwareCalibrationManager()
    {
        return this.hardwareCalibrationManager;
    }

    protected IDataProvider getDataProvider()
    {
        return this.dataProvider;
    }
    
    protected final boolean isEmulationMode()
    {
        return useEmulation;
    }
    
    public final EnumMuxUS getMuxUS()
    {
        return this.enumMuxUS;
    }
    
    protected abstract IFirmwareGenericSupport createGekkoFWSupport(EnumFirmwareCategory category, boolean useEmulation, File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider);
    
    /**
     * Only one firmware can be selected at a time. The slot comes from the platform's firmware
     * table, keyed by the subclass's category index and the firmware version and timestamp. Any
     * failure, including an unknown category, resets the support, category and slot before
     * rethrowing, so nothing stays half selected.
     */
    public void selectFirmware(EnumFirmwareCategory category)
    {
        if (currentFirwmareSupport != null)
        {
            throw new HALException("Close previous firwmare before !");
        }
        try
        {

            currentFirwmareSupport = fwSupportMap.get(category);
            if (currentFirwmareSupport == null)
            {
                throw new HALException("Firwmare category <" + category+"> not supported !");
            }
            
            firmwareCategory = category;
            int categoryIndex = getCategoryIndex(category);
            
            // The slot found here is the one openSession targets in openFirmware.
            slotIdx = properties.getFirmwareAvailableInfo().getSlot(categoryIndex,
                    currentFirwmareSupport.getProperties().getFwVersion(), currentFirwmareSupport.getProperties().getFwTimestamp());
        }
        catch (Throwable t)
        {
            currentFirwmareSupport = null;
            firmwareCategory = null;
            slotIdx = -1;
            throw t;
        }
    }
    
    protected abstract int getCategoryIndex(EnumFirmwareCategory category);
    
    /**
     * True only when the provider answers DPC_Session_NoError; other session errors become false.
     */
    protected boolean openSession(int jvmPid, int slot, boolean force)
    {
        return getDataProvider().openSession(jvmPid, slot, force) == IDataProvider.EDPCSessionError.DPC_Session_NoError;
    }
    
    protected boolean closeSession()
    {
        return getDataProvider().closeSession();
    }
    
    protected abstract void startEmulation();
    
    protected abstract void stopEmulation();
    
    /**
     * Needs a prior selectFirmware, since it uses slotIdx and firmwareCategory. It starts
     * emulation and waits 100 ms before opening the session, then initializes calibration once and
     * checks calibration once per category. PeriodBegin here is paired with PeriodEnd in
     * closeFirmware.
     */
    public void openFirmware()
    {
        if (firmwareOpened)
        {
            throw new HALException("Firmware already opened !");
        }

        PeriodBegin(2);
        
        startEmulation();
        
        try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
        
        int pid = -1;
        // Emulation passes this process's id to the session; real hardware passes -1.
        if (useEmulation) pid = Kernel32.INSTANCE.GetCurrentProcessId();
        if (!openSession(pid, slotIdx, forceReprogrammation))
        {
            throw new HALOpenSessionException();
        }
        // Cleared only after a successful open, so a failed first open still forces on the next
        // attempt.
        forceReprogrammation = false;
        
        // Calibration is read once per instance; a failed read throws HALFlashAccessException and
        // leaves firmwareOpened false.
        if (!getHardwareCalibrationManager().hasBeenInitialized())
        {
            if (!getHardwareCalibrationManager().initialize())
            {
                throw new HALFlashAccessException();
            }
            
            printLn("\n"+getHardwareCalibrationManager().toString());
        }
        
        if (!fwSupportCheckMap.containsKey(firmwareCategory))
        {
            this.hardwareCalibrationManager.checkCalibration(this.getSettingsGenerator());
            fwSupportCheckMap.put(firmwareCategory, Boolean.TRUE);
        }
        
        firmwareOpened = true;
    }
    
    /**
     * Starts a child process and blocks until it signals readiness or timeout milliseconds pass. A
     * named, initially unsignaled, manual-reset event is created under a unique name. For nameId X
     * and pid 1234 the name is CaptureProcessSynchro_X_ParentPID_1234_ followed by the current
     * milliseconds. The child gets the parent pid and that name as its first two arguments.
     */
    protected Process launchProcessWithSynchro(final String command, final String[] args, String nameId, final int timeout)
    {
        final int pid = Kernel32.INSTANCE.GetCurrentProcessId();
        
        String eventName = "CaptureProcessSynchro" + "_"+nameId+"_" + "ParentPID" + "_" + pid + "_" + System.currentTimeMillis();
        WinNT.HANDLE hEvent = Kernel32.INSTANCE.CreateEvent(null, 
                                                      true, // is manual reset (not automatically reset like with auto reset event)
                                                      false, // initial state (true = signaled) 
                                                      eventName);
        
        // The pid and event name come before any extra args, so the child can locate the event by
        // position.
        ProcessBuilder pb = new ProcessBuilder(command, Integer.toString(pid),  eventName);
        
        if (args != null)
        {
            for (String arg : args)
            {
                pb.command().add(arg);
            }
        }
        
        // The child shares this process's console streams, so its output needs no draining here.
        pb.inheritIO();
        Process proc = null;
        try
        {
            proc = pb.start();
        }
        catch (IOException e)
        {
            throw new HALInternalException("Fail to launch <"+command+">", e);
        }
        
        // Blocks the caller for up to timeout milliseconds.
        int result = Kernel32.INSTANCE.WaitForSingleObject(hEvent, // handle to object
                timeout); // time-out interval, in milliseconds

        switch (result)
        {
            // Only this branch returns the process; a timeout or any other wait result throws.
            case WAIT_OBJECT_0:
                Kernel32.INSTANCE.CloseHandle(hEvent);
                return proc;

            case WAIT_TIMEOUT:
                throw new HALInternalException("Fail to launch <"+command+">; Ready timeout reached !");

            default:
                throw new HALInternalException("Fail to launch <"+command+">; Synchro error !");
        }
    }
    
    public boolean isFirmwareSelected()
    {
        return currentFirwmareSupport != null;
    }
    
    /**
     * Reflects the provider's session state rather than the firmwareOpened flag.
     */
    public boolean isFirmwareOpened()
    {
        return dataProvider != null && dataProvider.isSessionOpened();
    }
    
    public EnumFirmwareCategory getFirmwareCategory()
    {
        return firmwareCategory;
    }
    
    /**
     * Undoes openFirmware in reverse: closes the session, stops emulation, clears the flag and
     * ends the period started there.
     */
    public void closeFirmware()
    {
        if (!firmwareOpened)
        {
            throw new HALException("Firmware not opened !");
        }
        
        dataProvider.closeSession();
        stopEmulation();
        
        firmwareOpened = false;
        PeriodEnd(2);
    }
    
    /**
     * Needs no checks and can be called after a failed open; it clears the same three fields that
     * selectFirmware sets.
     */
    public void unselectFirmware()
    {
        currentFirwmareSupport = null;
        slotIdx = -1;
        firmwareCategory = null;
    }
    
    /**
     * The HCM system is only terminated when fully initialized; HPDP is terminated in every case.
     */
    public void dispose()
    {
        if (hcmSystem != null && hcmSystem.isFullyInitialized())
        {
            hcmSystem.terminateToggleApp();
            hcmSystem.terminate();
            hcmSystem = null;
        }
        
        HighPerformanceDataProcessing.HPDP_Terminate();
    }
    
    /**
     * For example, a category whose name is ABC maps to the folder FWABC.
     */
    protected String createFWDirName(EnumFirmwareCategory category)
    {
        return "FW" + category.name();
    }
    
    // --------------------------------------------------------------------------------------
    
    @Override
    public ISettingsGeneratorPortable getSettingsGenerator()
    {
        return this;
    }
    
    // --------------------------------------------------------------------------------------
        
    @Override
    public void configure(IFullSettingsData data)
    {
        // A full configuration changes the stream structure, so it bumps the major id, resets the
        // minor id and drops any auto-stop condition. The ids are bumped before updateSettings so
        // post-processing and firmware see the new values.
        if (currentFirwmareSupport == null)
        {
            throw new HALException("Open firwmare before !");
        }
        
        ++currentSettingsMajorId;
        currentSettingsMinorId = 0;
        
        currentFirwmareSupport.getSettingsGenerator().configure(data);
        
        updateSettings();
        
        this.clearAutoStopCondition();
    }
    
    /**
     * While acquiring, a structural change restarts the whole engine in the same mode, dropping
     * any temporary recording. A minor change only pauses the ring buffer around the update. When
     * not acquiring, the settings are simply applied.
     */
    private void configurePartialInternal(List<IPartialSettingsGeneratorData> partialSettingsGeneratorDataList)
    {
        // Captured first because stop and deleteAcquisitionFile can reset acquisitionMode to null
        // before the restart.
        EAcquisitionMode acqMode = this.acquisitionMode;
        
        // Check if the acquisition is started
        if (getAcquisitionEngine().isStarted())
        { 
            // Check if a new settings configuration make change the structure of the stream
            boolean needStartStopAcquiEngine = false;
            for (IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList)
            {
                if(this.needToIncrementSettingsMajorId(data))
                {
                    // We need to Stop and start the acquisition
                    needStartStopAcquiEngine = true;
                    break;
                }
            }
            
            // Captured before stop, since internalStop clears acquisitionPaused.
            boolean paused = isPaused();
            
            if (needStartStopAcquiEngine)
            {
                // An active recording cannot be restarted; only a recording that is still in
                // RECORDING_PAUSED may be.
                if (acqMode != null && acqMode.isRecordingMode() && !acqMode.equals(EAcquisitionMode.RECORDING_PAUSED))
                {
                    throw new HALInternalException(" Cannot stop acquisition engine to update settings in Recording mode");
                }
                
                stop();
                
                // Closes and deletes any temporary recording file and resets the mode for
                // recording modes, so the following start begins a fresh acquisition.
                this.deleteAcquisitionFile();
                
                updateSettings();
                
                start(acqMode);
                
                // start already pauses a RECORDING_PAUSED acquisition, so pausing again here would
                // throw "already in pause mode".
                if (paused && !acqMode.equals(EAcquisitionMode.RECORDING_PAUSED))
                {
                    pause();
                }

                return;
            }
            else
            {
                // The ring buffer is stopped so no frame is extracted while firmware and
                // post-processing switch to the new minor id.
                losslessRingBuffer.stop();
                
                updateSettings(); 

                // A paused visualization leaves its ring buffer stopped, as pause does. Paused
                // recordings restart it because their pause keeps the visualization extractor fed.
                if (paused && !acqMode.isRecordingMode())
                {
                    return;
                }

                losslessRingBuffer.start();

                return;
            }
        
        }
        else
        {
            updateSettings();
        }
    }
    
    @Override
    public void configurePartial(IPartialSettingsGeneratorData data)
    {
        if (currentFirwmareSupport == null)
        {
            throw new HALException("Open firwmare before !");
        }
        
        // The ids are bumped before the firmware applies the change, so updateSettings stamps the
        // new values.
        incrementSettingsId(data);
        
        currentFirwmareSupport.getSettingsGenerator().configurePartial(data);
        
        configurePartialInternal(Arrays.asList(data));
    }
    
    @Override
    public void configurePartial(List<IPartialSettingsGeneratorData> partialSettingsGeneratorDataList)
    {
        if (currentFirwmareSupport == null)
        {
            throw new HALException("Open firwmare before !");
        }
        
        incrementSettingsId(partialSettingsGeneratorDataList);
        
        currentFirwmareSupport.getSettingsGenerator().configurePartial(partialSettingsGeneratorDataList);
        
        configurePartialInternal(partialSettingsGeneratorDataList);
    }
    
    /**
     * One structural item in the list bumps the major id once and stops the scan. For example, a
     * gain change plus a gates change gives major+1, minor 0, while a gain change alone gives
     * minor+1.
     */
    private void incrementSettingsId(List<IPartialSettingsGeneratorData> partialSettingsGeneratorDataList)
    {
        // Check if a new settings configuration make change the structure of the stream
        for (IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList)
        {
            if(this.needToIncrementSettingsMajorId(data))
            {
                ++currentSettingsMajorId;
                currentSettingsMinorId = 0;
                return;
            }
        }
        ++currentSettingsMinorId;
        return;
    }
    
    private void incrementSettingsId(IPartialSettingsGeneratorData partialSettingsGeneratorData)
    {
        // Check if a new settings configuration make change the structure of the stream
        if(this.needToIncrementSettingsMajorId(partialSettingsGeneratorData))
        {
            ++currentSettingsMajorId;
            currentSettingsMinorId = 0;
            return;
        }
        ++currentSettingsMinorId;
        return;
    }
    
    /**
     * Stream enabling and gates changes are treated as changes to frame structure, so old frames
     * must be rejected by major id.
     */
    private boolean needToIncrementSettingsMajorId(IPartialSettingsGeneratorData partialSettingsGeneratorData)
    {
        return (partialSettingsGeneratorData instanceof IPartialSettingsDataStreamEnabled ||
                partialSettingsGeneratorData instanceof IPartialSettingsGates);
    }
    
    /**
     * Post-processing gets the new ids and frame size first, then the firmware, then cached frame
     * info and extractors are dropped so they are rebuilt from the next frame.
     */
    private void updateSettings()
    {
        updatePostProcessing(currentSettingsMajorId, currentSettingsMinorId, false);
        
        currentFirwmareSupport.getSettingsGenerator().updateSettings(currentSettingsMajorId, currentSettingsMinorId);
        
        clearFrameContext();
    }
    
    @Override
    public void exportSettings(File dstRootFolder)
    {
        if (currentFirwmareSupport == null)
        {
            throw new HALException("Open firwmare before !");
        }
        
        currentFirwmareSupport.getSettingsGenerator().exportSettings(dstRootFolder);
    }
    
    @Override
    public IAcquisitionInformationEx getAcquisitionInformation()
    {
        if (currentFirwmareSupport == null)
        {
            throw new HALException("Open firwmare before !");
        }
        return currentFirwmareSupport.getSettingsGenerator().getAcquisitionInformation();
    }
    
    /**
     * Category-specific lookup is not supported on this platform.
     */
    public IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData fullSettingsGeneratorData)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public IAcquisitionInformation getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData)
    {
        if (currentFirwmareSupport == null)
        {
            throw new HALException("Open firwmare before !");
        }
        return currentFirwmareSupport.getSettingsGenerator().getAcquisitionInformation(fullSettingsGeneratorData);
    }
    
    // --------------------------------------------------------------------------------------
    // compensation functions
    
    @Override
    public double linearizeConvAnalogicGain(int convRChIdx, double analogicGain)
    {
        // These compensation methods only delegate to the calibration manager that the subclass
        // built in the constructor.
        return getHardwareCalibrationManager().linearizeConvAnalogicGain(convRChIdx, analogicGain);
    }
    
    @Override
    public double linearizeConvHT(int channelIdx, double voltage)
    {
        return getHardwareCalibrationManager().linearizeConvHT(channelIdx, voltage);
    }
    
    @Override
    public void configureLinearizationPASettings(IChunkCalibrationPASetter setter)
    {
        getHardwareCalibrationManager().configureLinearizationSettings(setter);
    }
    
    @Override
    public void configureLinearizationConvSettings(IChunkCalibrationConvSetter setterConv)
    {
        getHardwareCalibrationManager().configureLinearizationSettings(setterConv);
    }
    
    @Override
    public double linearizePaHT(int channelIdx, double voltage)
    {
        return getHardwareCalibrationManager().linearizePaHT(channelIdx, voltage);
    }
    
    public IPlatformProperties getProperties()
    {
        return properties;
    }
    
    /**
     * Requires selection only; the firmware does not need to be open.
     */
    public IHALFirmwareTools getFirmwareTools()
    {
        if (currentFirwmareSupport == null)
        {
            throw new HALException("Select firwmare before !");
        }
        return currentFirwmareSupport.getFwTools();
    }
    
    public IHALFirmwareProperties getFirmwareProperties()
    {
        if (currentFirwmareSupport == null)
        {
            throw new HALException("Select firwmare before !");
        }
        return currentFirwmareSupport.getProperties();
    }
    
    // --------------------------------------------------------------------------------------
    
    public IPlatformAcquisitionEngine getAcquisitionEngine()
    {
        return this;
    }
    
    /**
     * Keeps HALException instances as they are and wraps any other throwable, so callers see one
     * exception type.
     */
    private HALException wrapException(Throwable e)
    {
        if (e instanceof HALException)
            return (HALException) e;
        return new HALException(e);
    }
    
    public boolean doOneTrigger()
    {
        try
        {
            return getDataProvider().triggerAcquisition();
        }
        catch (Throwable e)
        {
            throw wrapException(e);
        }
    }
    
    /**
     * Checks run in this order: stream state with one recovery attempt, full SSD, then memory
     * overload. A full SSD autostops only RECORDING and RECORDING_SNAPSHOT. In every other mode it
     * returns NO_ERROR right away, skipping the memory check.
     */
    public EAcquisitionStatus checkAcquisitionStatus()
    {
        int statusStream = getDataProvider().checkStream();
        // A result of -1 from checkStream is treated as a stream error.
        if (statusStream == -1) // Stream not initialized ?
        {
            // Recovery is only tried on a ring buffer that was initialized, followed by one
            // re-check.
            if (this.losslessRingBuffer.isInitialized())
            {
                // Try to recover stream
                this.losslessRingBuffer.recover();
                statusStream = getDataProvider().checkStream();
            }
            
            if (statusStream == -1)
            {
                return EAcquisitionStatus.LOSSLESS_STREAM_ERROR;
            }
        }
        
        // If SSD full, autostop
        if (this.ssdWriter.isSSDFull())
        {
            if (acquisitionMode != null && (acquisitionMode == EAcquisitionMode.RECORDING || acquisitionMode == EAcquisitionMode.RECORDING_SNAPSHOT))
            {
                // Stops the recording through the same path as stop, with
                // recordStoppedAutomatically set so later pause, resume or stop calls return at
                // once.
                autostop();
                return EAcquisitionStatus.DISK_FULL;
            }
            else
            {
                return EAcquisitionStatus.NO_ERROR;
            }
        }
        
        if(this.healthMonitor.memoryOverloadDetected())
        {
            return EAcquisitionStatus.MEMORY_FULL;
        }
        
        return EAcquisitionStatus.NO_ERROR;
    }
    
    /**
     * True when either a processed lossless frame or a locked visualization frame is waiting.
     */
    public boolean hasDataReady()
    {
        return this.losslessStreamFrameProcessed.size()>0 || this.visualizationFrameLocker.size()>0;
    }
    
    /**
     * Emulation ignores the request and leaves the flag unchanged.
     */
    public void enableExternalAcquisitionEvents(boolean enable)
    {
        if (this.isEmulationMode())
        {
            return;
        }
        
        this.externalAcquisitionEventEnabled = enable;
        this.getDataProvider().setAcquisitionPauseResumeFromCoderEnable(enable);
    }
    
    /**
     * Compares the provider's pause state with the local one and, on a mismatch, applies pause or
     * resume locally. It then sets the matching external flag so the client's own pause() or
     * resume() in reaction to the event is swallowed once. For example, hardware paused while
     * running: pause runs, externalEventPause becomes true, PauseEvent is returned, and the
     * client's next pause() just clears the flag.
     */
    public IAcquisitionEngine.EAcquisitionEvent getExternalAcquisitionEvent()
    {
        if (!this.externalAcquisitionEventEnabled)
        {
            return IAcquisitionEngine.EAcquisitionEvent.NoEvent;
        }
        
        boolean isAcquisitionPaused = this.getDataProvider().isAcquisitionPaused();
        boolean isPaused = this.isPaused();
        if (isAcquisitionPaused == isPaused)
        {
            return IAcquisitionEngine.EAcquisitionEvent.NoEvent;
        }
        
        if (isAcquisitionPaused)
        {
            this.pause();
            this.externalEventResume = false;
            this.externalEventPause = true;
            return IAcquisitionEngine.EAcquisitionEvent.PauseEvent;
        }
        else
        {
            this.resume();
            this.externalEventPause = false;
            this.externalEventResume = true;
            return IAcquisitionEngine.EAcquisitionEvent.ResumeEvent;
        }
    }
    
    /**
     * recordingFrameInfo is kept so a recording can still be finalized after settings change.
     */
    private void clearFrameContext()
    {
        visualizationFrameExtractor = null;
        visualizationFrameInfo = null;

        losslessFrameInfo = null;
        losslessFrameExtractor = null;
    }
    
    /**
     * Only forwards the ids to the firmware; the private no-argument updateSettings also refreshes
     * post-processing and the cached frame context.
     */
    @Override
    public void updateSettings(short currentSettingsMajorId, short currentSettingsMinorId)
    {
        // Particular settings update
        currentFirwmareSupport.getSettingsGenerator().updateSettings(currentSettingsMajorId, currentSettingsMinorId);
    }
    
    /**
     * A null mode means a fresh start that records the requested mode and clears counters and
     * frame context. A recording mode already set means a restart after a pause: the stored mode,
     * not the argument, drives the switch. Any other active mode throws. After the per-mode
     * pipeline starts, the time coder is reset (fresh start only), the hardware pause is set or
     * cleared, the coder is started and acquisition begins.
     */
    public void start(EAcquisitionMode mode)
    {
        this.setRecordStoppedAutomatically(false);
        
        boolean resumeRecording ;
        if (acquisitionMode == null)
        {
            acquisitionMode = mode;
            resumeRecording = false;
            
            frameToRecordingCount = 0;
            
            this.clearFrameContext();
        }
        else
        {
            // If during recording, it is a restart after a pause.
            if (!acquisitionMode.isRecordingMode())
            {
                throw new HALException("Acquisition already active !");
            }
            // On this path the ring buffer, the writer and the temporary file of the running
            // recording are kept.
            resumeRecording = true;
        }
        
        // The health monitor limits are re-derived from the current firmware frame size at each
        // start.
        this.healthMonitor.initialize(getSettingsGenerator().getAcquisitionInformation().getFrameFwSize());
        
        switch (acquisitionMode)
        {
            // Plain visualization runs only the visualization extractor; no lossless pool is
            // involved.
            case VISUALIZATION:
            { 
                this.losslessRingBuffer.initialize(getSettingsGenerator().getAcquisitionInformation().getFrameFwSize(), getFirmwareProperties().getFrameVersion());
                
                this.ringBufferVisuExtractor.start();
                this.losslessRingBuffer.start();
                break;
            }
            case VISUALIZATION_WITH_LOSSLESS:
            {
                // The process pool starts before the extractor, so frames reaching the unprocessed
                // pool have a consumer.
                this.losslessRingBuffer.initialize(getSettingsGenerator().getAcquisitionInformation().getFrameFwSize(), getFirmwareProperties().getFrameVersion());

                frameProcessPool.start(); 
                this.ringBufferLosslessExtractor.start();
                this.losslessRingBuffer.start();
                break;
            }
            case RECORDING_PAUSED:
            case RECORDING:
            case RECORDING_SNAPSHOT:  
            {
                // Only a fresh recording resets the temporary file, arms the peak files, opens the
                // writer and initializes the ring buffer.
                if (!resumeRecording)
                {
                    //delete temp recording file if exists
                    File recordingFile = new File(getTmpRootFile() , "recording.bin");
                    // The temporary file recording.bin in the tmp root is removed before the
                    // writer opens it again.
                    if (recordingFile.exists())
                    {
                        recordingFile.delete();
                    }      
    
                    //Init peak recording files
                    this.buildPeakRecordingFiles = true;
    
                    this.ssdWriter.open(recordingFile);
                    this.ssdWriter.start();
                    
                    this.losslessRingBuffer.initialize(getSettingsGenerator().getAcquisitionInformation().getFrameFwSize(), getFirmwareProperties().getFrameVersion());
                }
                
                // Consumers start before the ring buffer that feeds them.
                frameProcessPool.start();
                this.ringBufferLosslessExtractor.start();
                this.losslessRingBuffer.start();
                break;
            }
            default:
                throw new HALUnsupportedOperationException();
        }
                
        // Runs after the pipeline has started, so a running process pool receives the current
        // settings.
        updatePostProcessing(this.currentSettingsMajorId, this.currentSettingsMinorId, false);
        

        // 0x08 is the mask resetCoder(3) builds; a resumed recording skips the reset so its time
        // coder continues.
        if (!resumeRecording && !this.getDataProvider().resetCoder(0x08)) {throw new HALException("Fail to reset time coder !");}
        
        // RECORDING_PAUSED starts through pause, which switches the stream to visualization and
        // sets the hardware pause. startStopCoder(true) below runs in every mode.
        if (mode == EAcquisitionMode.RECORDING_PAUSED)
        {
            pause();
        }
        else if (!this.getDataProvider().setAcquisitionPause(false))
        {
            throw new HALException("Fail to remove pause acq !");
        }
        
        if (!this.getDataProvider().startStopCoder(true)) {throw new HALException("Fail to pause meca coder !");}

        if (!this.getDataProvider().startAcquisition())
        {
            throw new HALException("Fail to start acquisition !");
        }
    }
    
    public EAcquisitionMode getCurrentMode()
    {
        return this.acquisitionMode;
    }
    
    /**
     * Visualization modes count as started as soon as a mode is set. Recording modes also need
     * their active consumer: the process pool for RECORDING and RECORDING_SNAPSHOT, the
     * visualization extractor for RECORDING_PAUSED.
     */
    @Override
    public boolean isStarted()
    {
        final boolean notStarted = (acquisitionMode==null ||
                ((acquisitionMode==EAcquisitionMode.RECORDING || acquisitionMode==EAcquisitionMode.RECORDING_SNAPSHOT ) && !this.frameProcessPool.isStarted()) || // lossless
                    (acquisitionMode==EAcquisitionMode.RECORDING_PAUSED && !this.ringBufferVisuExtractor.isStarted())); // visualization paused

        return !notStarted;
    }

    private boolean isVisuWithLossless()
    {
        return (getCurrentMode() == EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS);
    }

    /**
     * Does nothing after an automatic or manual stop and swallows one pause that follows an
     * external pause event. Visualization modes only stop the ring buffer. Recording modes stop
     * the coder and switch the ring buffer from the lossless extractor to the visualization
     * extractor, so display goes on while the hardware is paused.
     */
    public void pause()
    {
        if (isRecordStoppedAutomatically())
        {
            return;
        }
        if (this.externalEventPause)
        {
            this.externalEventPause = false;
            return;
        }
        if (this.acquisitionPaused)
        {
            throw new HALException("Acquisition already in pause mode !");
        }

        switch (getCurrentMode())
        {
            case VISUALIZATION:
            case VISUALIZATION_WITH_LOSSLESS:
            {
                this.losslessRingBuffer.stop();
                break;
            }
            case RECORDING_PAUSED:
            case RECORDING:
            case RECORDING_SNAPSHOT:
            {
                if (!this.getDataProvider().startStopCoder(false)) {throw new HALException("Fail to pause meca coder !");}
                // The ring buffer is stopped while the extractors are swapped, so no frame reaches
                // the lossless pipeline once it is paused.
                this.losslessRingBuffer.stop();
                this.ringBufferLosslessExtractor.stop();
                this.ringBufferVisuExtractor.start();
                this.losslessRingBuffer.start();
                
                // The hardware pause flag is set only after the visualization path is running
                // again.
                if (!this.getDataProvider().setAcquisitionPause(true))
                {
                    throw new HALException("Fail to pause acquisition !");
                }

                break;
            }
            default:
                throw new HALUnsupportedOperationException();
        }

        this.acquisitionPaused = true;
        this.externalEventResume = false;
    }
    
    @Override
    public boolean isPaused()
    {
        return this.acquisitionPaused;
    }

    /**
     * Mirrors pause, with the same early returns. Post-processing is forced here because
     * acquisitionPaused is still true, so the usual running-and-not-paused condition would skip
     * the process pool.
     */
    public void resume()
    {
        if (isRecordStoppedAutomatically())
        {
            return;
        }
        if (this.externalEventResume)
        {
            this.externalEventResume = false;
            return;
        }

        if (!this.acquisitionPaused)
        {
            throw new HALException("Acquisition not in pause mode !");
        }
        
        updatePostProcessing(currentSettingsMajorId, currentSettingsMinorId, true);
        
        switch (getCurrentMode())
        {
            case VISUALIZATION:
            case VISUALIZATION_WITH_LOSSLESS:
            {
                this.losslessRingBuffer.start();
                break;
            }
            // The first resume of a recording started paused promotes it to RECORDING and wraps
            // the switch in a stop and restart of the hardware acquisition.
            case RECORDING_PAUSED:
            {
                this.acquisitionMode = EAcquisitionMode.RECORDING;
                
                if (!this.getDataProvider().stopAcquisition())
                {
                    throw new HALException("Fail to stop acquisition !");
                }
                
                this.resumeRecord();
                
                if (!this.getDataProvider().startAcquisition())
                {
                    throw new HALException("Fail to start acquisition !");
                }
                break;
            }
            case RECORDING:
            case RECORDING_SNAPSHOT:
            {
                this.resumeRecord();
                break;
            }
            default:
                throw new HALUnsupportedOperationException();
        }

        this.acquisitionPaused = false;
        this.externalEventPause = false;
    }

    /**
     * Frames captured during the pause are dropped: the ring buffer and the visualization locker
     * are cleared before the lossless extractor restarts. The hardware pause is lifted and the
     * coder restarted only after the lossless path runs.
     */
    private void resumeRecord()
    {
        this.losslessRingBuffer.stop();
        this.losslessRingBuffer.clear();
        this.ringBufferVisuExtractor.stop();
        this.visualizationFrameLocker.clear();
        
        this.ringBufferLosslessExtractor.start();
        this.losslessRingBuffer.start();
        
        if (!this.getDataProvider().setAcquisitionPause(false))
        {
            throw new HALException("Fail to resume acquisition !");
        }
        if (!this.getDataProvider().startStopCoder(true)) {throw new HALException("Fail to pause meca coder !");}
    }
    
    private void autostop()
    {
        this.internalStop(true);
    }
    
    /**
     * Synchronized because it can be reached from stop, from checkAcquisitionStatus and from
     * lockLosslessFrame. The stopped flag is set before the hardware calls, so a later call
     * returns at once even if one of them throws. Visualization modes tear down completely.
     * Recording modes keep their mode and pools until saveAcquisitionFile or
     * deleteAcquisitionFile.
     */
    private synchronized void internalStop(boolean autostop)
    {
        if (isRecordStoppedAutomatically())
        {
            return;
        }
        if (autostop)
        {
            printLn("HALPP - AutoStop");
        }
        
        if (acquisitionMode == null)
        {
            throw new HALException("Acquisition not active !");
        }
        
        this.setRecordStoppedAutomatically(true);
        
        // The coder stops before acquisition stops.
        if (!this.getDataProvider().startStopCoder(false))
        {
            throw new HALException("Fail to pause meca coder !");
        }
        
        if (!this.getDataProvider().stopAcquisition())
        {
            throw new HALException("Fail to stop acquisition !");
        }

        switch (acquisitionMode)
        {
            case VISUALIZATION:
                
                this.losslessRingBuffer.stop();
                this.ringBufferVisuExtractor.stop();
                
                acquisitionMode = null;
                
                this.losslessRingBuffer.release();
                clearAllFifo();
                
                break;
                
            case VISUALIZATION_WITH_LOSSLESS:
            {   
                this.losslessRingBuffer.stop();
                this.ringBufferLosslessExtractor.stop();
                frameProcessPool.stop();

                acquisitionMode = null;
                
                this.losslessRingBuffer.release();
                clearAllFifo();

                break;
            }
            
            // A recording that was never resumed stops its visualization path and the process pool
            // but keeps its file and pools for save or delete.
            case RECORDING_PAUSED:
            {
                this.losslessRingBuffer.stop();
                this.ringBufferVisuExtractor.stop();
                frameProcessPool.stop();

                break;
            }

            case RECORDING:
            case RECORDING_SNAPSHOT:
            {
                this.losslessRingBuffer.stop();
                // Whichever extractor is running depends on whether the recording is paused.
                if (this.acquisitionPaused)
                {
                    this.ringBufferVisuExtractor.stop();
                }
                else
                {
                    this.ringBufferLosslessExtractor.stop();
                }
                
                // Polls every 10 ms until the process pool has taken every raw frame, so nothing
                // captured before the stop is lost; an interrupt becomes HALInternalException.
                while(this.losslessStreamFrameUnprocessed.size() > 0)
                {
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                        throw new HALInternalException(e);
                    }
                }
                frameProcessPool.stop();
                break;
            }
        
            default:
                throw new HALUnsupportedOperationException();
        }
        

        // Post-processing settings are dropped in every mode, so the next start or settings update
        // must supply them again.
        this.clearPostProcessingContext();
        this.acquisitionPaused = false;
    }
    
    public void stop()
    { 
        this.internalStop(false);
        
    }
    
    /**
     * The generator pool is cleared together with every stage pool and the visualization locker,
     * so no buffer stays referenced by a stage after the reset.
     */
    private void clearAllFifo()
    {
        this.frameGeneratorPool.clear();
        
        this.losslessStreamFrameProcessed.clear();
        this.losslessStreamFrameUnprocessed.clear();
        this.losslessStreamFrameToWrite.clear();
        
        this.visualizationFrameLocker.clear();

    }
    
    public boolean acquisitionFileExists()
    {
        return this.ssdWriter.acquisitionFileExists();
    }
    
    /**
     * The writer is stopped and closed so the file is complete before pools are cleared and the
     * mode reset to null.
     */
    private void closeAcquisitionStream()
    {
        this.losslessRingBuffer.release();
        this.ssdWriter.stop();
        this.ssdWriter.close();
        
        clearAllFifo();
        
        acquisitionMode = null;
    }
    
    // ---------------------------------------------------------------------------
    // recording methods
    
    public void saveAcquisitionFile(File acquisitionFile)
    {
        // acquisitionMode must be non-null here, since it is dereferenced before any check. The
        // target must not exist yet.
        if(!acquisitionMode.isRecordingMode())
        {
            throw new HALException("Functionnality only available in a recording mode !");
        }
        
        if(acquisitionFile == null)
        {
            throw new HALException("Invalid acquisition file to save !");
        }
        
        if(acquisitionFile.exists())
        {
            throw new HALException("Acquisition file already exists !");
        }
        
        // Snapshots produce no peak files. Other recordings copy theirs next to the target file
        // before the stream closes.
        if(acquisitionMode != EAcquisitionMode.RECORDING_SNAPSHOT)
        {
            this.finalizePeakRecording(this.recordingFrameInfo, acquisitionFile);
        }
        
        this.closeAcquisitionStream();        

        if(!ssdWriter.acquisitionFileExists())
        {
            throw new HALException("No acquisition file to save !");
        }
        
        if(!ssdWriter.saveAcquisitionFileTo(acquisitionFile))
        {
            throw new HALException("Fail to save acquisition file !");
        }
        
        // Dropping the frame info means a later save has nothing to finalize until a new recording
        // locks a frame.
        this.recordingFrameInfo = null;
    }
    
    /**
     * Outside a recording mode only the frame info is cleared; no file is touched.
     */
    public void deleteAcquisitionFile()
    {
        if(this.acquisitionMode != null && this.acquisitionMode.isRecordingMode())
        {
            this.closeAcquisitionStream();
            
            if(!ssdWriter.deleteAcquisitionFile())
            {
                throw new HALException("Fail to delete acquisition file !");
            }
        }
        
        this.recordingFrameInfo = null;
    }
    
     /**
      * mark and reset restore the buffer position after characterization reads the frame.
      */
     private IFrameInfo createFrameInfo(ByteBuffer frame, int frameVersion)
    {
        frame.mark();
        IFrameCharacteristics frameCharacteristics;
        
        frameCharacteristics = FrameCharacterizer.characterizeFrame(frame, frameVersion);
        IFrameInfo result = new CaptureFrameInfo(frameCharacteristics);

        frame.reset();
        return result;
    }
    
    /**
     * While the lossless pipeline runs (an unpaused recording or visualization with lossless), it
     * peeks the newest processed frame without owning it. Otherwise it takes a frame from the
     * locker and processes it on this thread. If processing returns another buffer, the source
     * goes straight back to the generator pool and the processed buffer is the one released on
     * unlock. Every null return leaves the lock inactive.
     */
    public IFrame lockVisualizationData()
    {
        if (visualizationFrameReadLocked)
        {
            throw new HALException("Visualization frame read lock already active !");
        }

        // Set before any work, because each failure path calls unlockVisualizationData, which
        // throws when the lock is inactive.
        this.visualizationFrameReadLocked = true;
        ByteBuffer bbRes = null;
        
        // if lossless acquisiton is active
        if ((getCurrentMode().isRecordingMode() && !isPaused()) || isVisuWithLossless())
        {
            // Get last frame from Lossless ShotQueue
            bbRes = this.losslessStreamFrameProcessed.peekLastFrame();
            
            // Do not release bbRes. 
            visualizationFrameMustBeReleased = false;
        }
        else
        {
            ByteBuffer visualizationLockedFrame = null;
            visualizationLockedFrame = this.visualizationFrameLocker.get();             
            if (visualizationLockedFrame != null)
            {  
                // Must be release (setFrameAsAvailable) 
                visualizationFrameMustBeReleased = true;

                try
                {
                    // Process frame
                    bbRes = this.frameProcessor.processFrame(visualizationLockedFrame);
                } 
                catch (HALOutOfMemoryException e)
                {
                    // Out of memory during processing yields no frame for this call rather than an
                    // exception.
                    bbRes = null;
                }
                if (visualizationLockedFrame != bbRes)
                {
                    this.frameGeneratorPool.setFrameAsAvailable(visualizationLockedFrame);
                    visualizationLockedFrame = null;
                }
            }
        }

        if (bbRes != null)
        {
            // Rewound so header and frame characterization read from the first byte.
            bbRes.rewind();
            frameVisualizationLocked.setBuffer(bbRes);
            
            IHeaderCharacteristics headerCharacteristics = FrameCharacterizer.characterizeHeader(bbRes, getFirmwareProperties().getFrameVersion());
            visualizationFrameId = headerCharacteristics.getFrameId();
            
            //Check SettingsId
            resetCond("Settings: Frame with bad settings id");
            // A frame from before the last structural change carries an older major id and is
            // dropped; a minor id mismatch is accepted.
            if(headerCharacteristics.getSettingsMajorId() != currentSettingsMajorId)
            {
                printLnCond("Settings: Frame with bad settings id", "expected="+currentSettingsMajorId+"."+currentSettingsMinorId+" read="+headerCharacteristics.getSettingsMajorId()+"."+headerCharacteristics.getSettingsMinorId());
                this.unlockVisualizationData();
                return null;
            }
            
            // Built from the first accepted frame after each context reset and reused for later
            // frames.
            if (visualizationFrameExtractor == null)
            {
                IFrameCharacteristics frameCharacteristics = FrameCharacterizer.characterizeFrame(bbRes, getFirmwareProperties().getFrameVersion());
                visualizationFrameExtractor = new CaptureFrameExtractorFactory(frameCharacteristics).create();
            }
            
            if (visualizationFrameInfo == null)
            {
                visualizationFrameInfo = createFrameInfo(bbRes, getFirmwareProperties().getFrameVersion());
            }

            return frameVisualizationLocked;
        }
        else
        {
            visualizationFrameMustBeReleased = false;
            this.unlockVisualizationData();
            return null;
        }
    }

    /**
     * Releases the buffer only when this class owns it, as recorded by
     * visualizationFrameMustBeReleased.
     */
    public void unlockVisualizationData()
    {
        if (!this.visualizationFrameReadLocked)
        {
            throw new HALException("Visualization frame read lock already inactive !");
        }
        this.visualizationFrameReadLocked = false;
        
        if (visualizationFrameMustBeReleased)
        {
            this.frameGeneratorPool.setFrameAsAvailable(frameVisualizationLocked.getBufferSrc());
            frameVisualizationLocked.setBuffer(null);
            
            visualizationFrameMustBeReleased = false;
        }
    }
    
    /**
     * Lock-dependent getters throw instead of returning stale data once the lock is released.
     */
    public int getVisualizationLockedFrameId()
    {
        if (visualizationFrameReadLocked)
        {
            return visualizationFrameId;
        }
        else
        {
            throw new HALException("Visualization frame is not locked !");
        }
    }
    
    public IFrameInfo getVisualizationLockedFrameInfo()
    {
        if (this.visualizationFrameReadLocked)
        {
            return this.visualizationFrameInfo;
        }
        else
        {
            throw new HALException("Visualization frame is not locked !");
        }
    }
    
    
    public IFrameExtractor getVisualizationLockedFrameExtractor()
    {
        if (this.visualizationFrameReadLocked)
        {
            return this.visualizationFrameExtractor;
        }
        else
        {
            throw new HALException("Visualization frame is not locked !");
        }
    }
    
    /**
     * Capacity and current fill of the ring buffer, reported as frame counts.
     */
    public int getLosslessFrameAvailableCountMax()
    {
        return this.losslessRingBuffer.getFrameCountMax();
    }
    
    public int getLosslessFrameAvailableCount()
    {
        return this.losslessRingBuffer.getLosslessFrameCountAvailable();
    }
    
    /**
     * Pops the next processed frame, taking ownership of it. A stale major id returns the frame to
     * the generator pool. A reached auto-stop condition, or a snapshot that has already recorded
     * one frame, releases the frame and stops the acquisition. So a snapshot ends at the first
     * lock after one frame has been marked.
     */
    public IFrame lockLosslessFrame()
    {
        if (losslessFrameReadLocked)
        {
            throw new HALException("Lossless frame is already locked !");
        }
        ByteBuffer losslessLockedFrameBuffer = null;
        losslessFrameReadLocked = true;
        // The mark is reset so a frame is recorded only if marked during this lock.
        losslessLockedFrameMarked = false;
        
        losslessLockedFrameBuffer = this.losslessStreamFrameProcessed.popFrame();
        if (losslessLockedFrameBuffer != null)
        {
            losslessLockedFrameBuffer.rewind();
            frameLosslessLocked.setBuffer(losslessLockedFrameBuffer);
            losslessLockedFrameBuffer = null;
            
            // mark and reset keep the buffer position unchanged across header parsing.
            frameLosslessLocked.getBufferSrc().mark();
            IHeaderCharacteristics headerCharacteristics = FrameCharacterizer.characterizeHeader(frameLosslessLocked.getBufferSrc(), getFirmwareProperties().getFrameVersion());
            
            losslessFrameId = headerCharacteristics.getFrameId();
            
            frameLosslessLocked.getBufferSrc().reset();
            
            //Check SettingsId
            if(headerCharacteristics.getSettingsMajorId() != currentSettingsMajorId)
            {
                printLnCond("Settings: Frame with bad settings id", "expected="+currentSettingsMajorId+"."+currentSettingsMinorId+" read="+headerCharacteristics.getSettingsMajorId()+"."+headerCharacteristics.getSettingsMinorId());
                this.unlockLosslessFrame();
                return null;
            }

            // A null condition never triggers an auto-stop.
            boolean autoStopReached = (this.autoStopCondition != null) ? this.autoStopCondition.isAutoStopConditionReached() : false;
            boolean snapshotDone = ((acquisitionMode == EAcquisitionMode.RECORDING_SNAPSHOT) && (frameToRecordingCount > 0));
            
            if(autoStopReached || snapshotDone)
            {
                this.unlockLosslessFrame();
                this.autostop();
                return null;
            }
            else
            {
                if (this.losslessFrameExtractor == null)
                {
                    IFrameCharacteristics frameCharacteristics = FrameCharacterizer.characterizeFrame(frameLosslessLocked.getBufferSrc(), getFirmwareProperties().getFrameVersion());
                    losslessFrameExtractor = new CaptureFrameExtractorFactory(frameCharacteristics).create();
                }
                
                if (this.losslessFrameInfo == null)
                {
                    this.losslessFrameInfo = createFrameInfo(frameLosslessLocked.getBufferSrc(), getFirmwareProperties().getFrameVersion());
                    // Also kept as recordingFrameInfo so that saveAcquisitionFile can finalize
                    // peak files after the frame context is cleared.
                    this.recordingFrameInfo = this.losslessFrameInfo;
                }

                return frameLosslessLocked;
            }
        }
        else
        {
            this.unlockLosslessFrame();
            return null;
        }
    }
    
    public void setRecordStoppedAutomatically(boolean recordStoppedAutomatically)
    {
        this.recordStoppedAutomatically = recordStoppedAutomatically;
    }
    
    // init postprocessing
    private void updatePostProcessing(short currentSettingsMajorId, short currentSettingsMinorId, boolean force)
    {
        // Frame buffers are sized to the larger of the firmware and software frame sizes; for
        // example 4096 and 6144 give 6144.
        final int fwFrameSize = getSettingsGenerator().getAcquisitionInformation().getFrameFwSize();
        final int swFrameSize = getSettingsGenerator().getAcquisitionInformation().getFrameSwSize();
        
        this.frameGeneratorPool.initializeFrameSize(Math.max(fwFrameSize, swFrameSize));
        
        // Only generic full settings feed post-processing; for other settings types only the
        // buffer size is updated.
        if ((getSettingsGenerator().getCurrentSettings() instanceof IFullSettingsDataGeneric))
        {
            IFullSettingsDataGeneric settings = (IFullSettingsDataGeneric) getSettingsGenerator().getCurrentSettings();
            
            // The process pool is updated only while it runs unpaused, unless forced by resume;
            // the display processor is updated in every case.
            if (force || (this.frameProcessPool.isStarted() && !getAcquisitionEngine().isPaused()))
            {
                this.frameProcessPool.updatePostProcessing(settings, currentSettingsMajorId, currentSettingsMinorId, this.currentFirwmareSupport);
            }
            
            this.frameProcessor.updatePostProcessing(settings, currentSettingsMajorId, currentSettingsMinorId, this.currentFirwmareSupport);
        }
    }
    
    private void clearPostProcessingContext()
    {
        this.frameProcessPool.clearContextSettings();
        this.frameProcessor.clearContextSettings();
    }

    public int getLosslessLockedFrameId()
    {
        if (losslessFrameReadLocked)
        {
            return losslessFrameId;
        }
        else
        {
            throw new HALException("Lossless frame is not locked !");
        }
    }
    
    public IFrameInfo getLosslessLockedFrameInfo()
    {
        if (this.losslessFrameReadLocked)
        {
            return this.losslessFrameInfo;
        }
        else
        {
            throw new HALException("Lossless frame is not locked !");
        }
    }
    
    public IFrameExtractor getLosslessLockedFrameExtractor()
    {
        if (this.losslessFrameReadLocked)
        {
            return this.losslessFrameExtractor;
        }
        else
        {
            throw new HALException("Lossless frame is not locked !");
        }
    }
    
    /**
     * Marking only takes effect when the frame is unlocked.
     */
    public void markLosslessLockedFrameIdToRecording()
    {
        if (!this.losslessFrameReadLocked)
        {
            throw new HALException("Lossless frame is not locked !");
        }
        
        losslessLockedFrameMarked = true;
    }
    
    public boolean isRecordStoppedAutomatically()
    {
        return this.recordStoppedAutomatically;
    }
    
    public void removeFramesFromRecording(List<Integer> frameIds)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * A marked frame is written to the peak files in RECORDING and RECORDING_PAUSED, creating them
     * on the first marked frame. It is then handed to the write pool and counted. An unmarked
     * frame goes back to the generator pool. Either way the wrapper is emptied and the lock
     * cleared.
     */
    public void unlockLosslessFrame()
    {
        if (!losslessFrameReadLocked)
        {
            throw new HALException("Lossless frame is not locked !");
        }
        if (losslessLockedFrameMarked)
        {
            if (frameLosslessLocked.getBufferSrc() == null)
            {
                throw new HALException("Losslesss frame is null : Impossible to markto mark it !");
            }
            // RECORDING_SNAPSHOT frames are recorded without peak files, matching
            // saveAcquisitionFile, which skips finalization for snapshots.
            if (acquisitionMode == EAcquisitionMode.RECORDING || acquisitionMode == EAcquisitionMode.RECORDING_PAUSED)
            {
                if (this.buildPeakRecordingFiles)
                {
                    this.buildPeakRecordingFiles(this.losslessFrameInfo);
                    this.buildPeakRecordingFiles = false;
                }

                this.writePeakRecording(this.losslessFrameInfo, this.losslessFrameExtractor, this.losslessFrameId, this.frameLosslessLocked);
            }

            this.losslessStreamFrameToWrite.addFrame(frameLosslessLocked.getBufferSrc());
            frameLosslessLocked.setBuffer(null);
            
            frameToRecordingCount++;
        }
        else
        {
            if (frameLosslessLocked.getBufferSrc() != null)
            {
                this.frameGeneratorPool.setFrameAsAvailable(frameLosslessLocked.getBufferSrc());
                frameLosslessLocked.setBuffer(null);
            }
        }
        
        losslessFrameReadLocked = false;
    }
    
    /**
     * Dumps each locked buffer to a fixed file name; with no locked frame, the file from a
     * previous dump is deleted instead.
     */
    public void exportAllBuffers(File rootFolder)
    {   
        File displayFrameFile = new File( rootFolder, "displayFrame#locked.bin");
        if (frameVisualizationLocked.getBuffer() != null)
        {
            ByteBufferTools.writeToFile(displayFrameFile, frameVisualizationLocked.getBuffer(), false);   
        }
        else
        {
            displayFrameFile.delete();
        }
        
        File losslessFrameFile = new File( rootFolder, "losslessFrame#locked.bin");
        if (frameLosslessLocked.getBuffer() != null)
        {
            ByteBufferTools.writeToFile(losslessFrameFile, frameLosslessLocked.getBuffer(), false); 
        }
        else
        {
            losslessFrameFile.delete();
        }
    }
    
    public void resetAllCoders()
    {
        // 0x1F is the five per-input masks of resetCoder OR'ed together: 0x01|0x02|0x04|0x08|0x10.
        getDataProvider().resetCoder(0x1F);
    }
    
    /**
     * Input n in 0..4 maps to the single bit 1<<n, for example 3 to 0x08; any other id throws
     * HALInvalidValueException.
     */
    public boolean resetCoder(int inputId)
    {
        int inputMask = 0x00;
        
        switch (inputId)
        {
            case 0:
                inputMask = 0x01;
                break;
            case 1:
                inputMask = 0x02;
                break;
            case 2:
                inputMask = 0x04;
                break;
            case 3:
                inputMask = 0x08;
                break;
            case 4:
                inputMask = 0x10;
                break;
            default:
                throw new HALInvalidValueException("InputId invalid <"+inputId+">!");
        }
        
        return getDataProvider().resetCoder(inputMask);
    }
    
    public boolean incrementCoderValue(int inputId, int value)
    {
        return getDataProvider().incrementCoder(inputId, value);
    }

    public boolean decrementCoderValue(int inputId, int value)
    {
        return getDataProvider().decrementCoder(inputId, value);
    }
    
    /**
     * Reads all coders into the shared direct buffer and copies them out through an int view.
     * asIntBuffer takes the byte order the buffer has when the view is made, here native. The
     * caller's array is reused only when its length equals the coder count; for example, with five
     * coders a length-4 array is replaced by a new int[5].
     */
    public int[] getCoderValues(int[] coder)
    {
        final int countOfCoderMax = getProperties().getCountOfCoderMax();
        coderValueBB.rewind();

        if (!getDataProvider().getCoderValues(coderValueBB))
        {
            throw new HALInternalException("Failed to get coder values !");
        }

        IntBuffer bb = coderValueBB.asIntBuffer();
        
        if (coder == null || coder.length != countOfCoderMax)
        {
            coder = new int[countOfCoderMax];
        }
        
        bb.get(coder);

        return coder;
    }
    
    public int getCoderValue(int inputId)
    {
        // Reads every coder and returns one; inputId must be below the coder count.
        int[] coder = getCoderValues(null);
        return coder[inputId];
    }
    
    /**
     * Sends a full buffer with only one slot filled and a flag bit for that slot. For example,
     * input 2 with value 100 sends [0,0,100,0,0] with flags 0x04.
     */
    public void setCoderValue(int inputId, int value)
    {
        if (coderValues == null)
        {
            coderValues = new int[getProperties().getCountOfCoderMax()];
        }
        
        coderValueBB.rewind();
        IntBuffer bb = coderValueBB.asIntBuffer();
        Arrays.fill(coderValues, 0);
        coderValues[inputId] = value;
        bb.put(coderValues);
        
        // Bitmask : on ne positionne qu'une valeur !
        int flags = (1 << inputId);
        if (!getDataProvider().setCoderValues(coderValueBB, flags))
        {
            throw new HALInternalException("Failed to set coder values !");
        }
    }
    
    /**
     * The array length must equal the coder count; the values go out with mask 0x1F, the five bits
     * of inputs 0 to 4.
     */
    public void setCoderValues(int[] coders)
    {
        if (coders == null || coders.length != getProperties().getCountOfCoderMax())
        {
            throw new HALInternalException("Failed to set coder values (Invalid array size)!");
        }
        
        coderValueBB.rewind();
        IntBuffer bb = coderValueBB.asIntBuffer();
        bb.put(coders);
        
        if (!getDataProvider().setCoderValues(coderValueBB, 0x1F))
        {
            throw new HALInternalException("Failed to set coder values !");
        }
    }

    /**
     * Also serves as the running flag: non-null while the monitoring thread should keep logging.
     */
    private File hardwareMonitoringLogDirectory = null;
    private Thread thHardwareMonitoring = null;
    /**
     * Requires an open session and a log folder that exists or can be created. The thread
     * overwrites HM_StreamLossless.log, writes a header, then every refreshPeriod milliseconds
     * appends one semicolon-separated line of the six values that monitorStream fills.
     */
    public void startHardwareMonitoring(File logDirectory, final int refreshPeriod)
    {
        if (this.isHardwareMonitoringRunning())
        {
            throw new HALException("Monitoring already enabled");
        }
        
        if (!this.isFirmwareOpened())
        {
            throw new HALException("Session not opened; can not start monitoring.");
        }
        
        // Init monitoring directory
        hardwareMonitoringLogDirectory = logDirectory;
        
        if (!this.hardwareMonitoringLogDirectory.exists() && !this.hardwareMonitoringLogDirectory.mkdirs())
        {
            throw new HALInternalException("Can not create log dir");
        }
        
        thHardwareMonitoring = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Up to five decimals with a dot separator, and no trailing zeros; for example
                // 12.3456789 prints as 12.34568 and 3.0 as 3.
                DecimalFormat df = new DecimalFormat("0.#####");
                df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));

                StringBuilder sb = new StringBuilder();
                ByteBuffer bbMonitorStreamStat;
                FloatBuffer fbMonitorStreamStat;
                
                // Allocate buffer of 6 elements as float
                bbMonitorStreamStat = ByteBuffer.allocateDirect(6 * Float.BYTES);
                // The float view reads the six statistics in little-endian order, whatever the
                // host order.
                bbMonitorStreamStat.order(ByteOrder.LITTLE_ENDIAN);
                fbMonitorStreamStat = bbMonitorStreamStat.asFloatBuffer();
                
                File losslessLog = new File(hardwareMonitoringLogDirectory, "HM_StreamLossless"+".log");
                try (FileWriter fwLossless = new FileWriter(losslessLog, false))
                {
                    // Header
                    fwLossless.write("Stream lossless monitoring\n");
                    fwLossless.write("Average throughput since acquisition start (KiB/s);");
                    fwLossless.write("Average throughput since last monitoring (KiB/s);");
                    fwLossless.write("Peak throughput since acquisition start (KiB/s);");
                    fwLossless.write("Peak throughput since last monitoring (KiB/s);");
                    fwLossless.write("Percentage of firmware buffer usage since acquisition start (%);");
                    fwLossless.write("Percentage of firmware buffer usage since last monitoring (%)");
                    fwLossless.write("\n");
                    // The flag is checked before and after the sleep, so a stop during the sleep
                    // ends the thread without another sample.
                    while(hardwareMonitoringLogDirectory != null)
                    {
                        try
                        {
                            Thread.sleep(refreshPeriod);
                        }
                        catch (InterruptedException interrupted)
                        {
                            throw new RuntimeException(interrupted);
                        }
                        
                        if (hardwareMonitoringLogDirectory == null)
                        {
                            return;
                        }
                        getDataProvider().monitorStream(fbMonitorStreamStat);

                        // Rewound after the provider fills the buffer so the six reads start at
                        // the first value.
                        fbMonitorStreamStat.rewind();
                        
                        sb.append(df.format(fbMonitorStreamStat.get())); // Average throughput since acquisition start (KiB/s);
                        sb.append(";");
                        sb.append(df.format(fbMonitorStreamStat.get())); // Average throughput since last monitoring (KiB/s);
                        sb.append(";");
                        sb.append(df.format(fbMonitorStreamStat.get()));// Peak throughput since acquisition start (KiB/s);
                        sb.append(";");
                        sb.append(df.format(fbMonitorStreamStat.get())); // Peak throughput since last monitoring (KiB/s);
                        sb.append(";");
                        sb.append(df.format(fbMonitorStreamStat.get())); // Percentage of firmware buffer usage since acquisition start (%);
                        sb.append(";");
                        sb.append(df.format(fbMonitorStreamStat.get())); // Percentage of firmware buffer usage since last monitoring (%)
                        sb.append(";");
                        sb.append("\n");
                        fwLossless.write(sb.toString());
                        sb.setLength(0);
                        // Flushed after each line so the log stays current while the thread runs.
                        fwLossless.flush();
                    }
                }
                catch (IOException ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        }, "HAL Hardware Monitoring");
        
        thHardwareMonitoring.start();
    }
    
    public boolean isHardwareMonitoringRunning()
    {
        return (hardwareMonitoringLogDirectory != null);
    }
    
    /**
     * Clears the flag, then waits for the thread; the wait can last up to one refresh period
     * because the thread checks the flag after sleeping.
     */
    public void stopHardwareMonitoring()
    {
        if (!isHardwareMonitoringRunning())
        {
            throw new HALException("Monitoring not enabled");
        }
        
        hardwareMonitoringLogDirectory = null;
        
        if (thHardwareMonitoring != null)
        {
            try
            {
                thHardwareMonitoring.join();
            } catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            thHardwareMonitoring = null;
        }
    }
    
    /**
     * The file operations are delegated to frameServices and need no open session.
     */
    public IFrameAccess openDataFile(File dataFile) throws IOException
    {
        return this.frameServices.openDataFile(dataFile);
    }
    
    public IHAL.IMergeResult mergeDataFiles(File dstDataFile, Iterable<IHAL.IMergeInput> mergeInput) throws IOException
    {
        return this.frameServices.mergeDataFiles(dstDataFile, mergeInput);
    }
    
    public boolean generateNewDataFiles(File dataFile, Set<Integer> frameList) throws IOException
    {
        return this.frameServices.generateNewDataFiles(dataFile, frameList);
    }
    
    /**
     * For each salvo and data id with peak or peak echo data, creates or empties a temporary file
     * in the tmp root, for example data_peaks_1_2.bin for salvo 1 and data 2. The buffer map is
     * cleared so per-frame buffers are resized from the current shot counts.
     */
    private void buildPeakRecordingFiles(IFrameInfo frameInfo)
    {
        
        for (int salvoId : frameInfo.getSalvoIds())
        {
            for (int dataId : frameInfo.getDataIds(salvoId))
            {
                if (frameInfo.hasPeakData(salvoId, dataId)
                        || frameInfo.hasPeakEchoData(salvoId, dataId))
                {
                    File peakRecordingFile = new File(this.getTmpRootFile(), "data_peaks_" + salvoId + "_" + dataId + ".bin");
                    
                    try
                    {
                        if (peakRecordingFile.exists())
                        {
                           // Opening without append empties an existing file left by an earlier
                           // recording.
                           new FileOutputStream(peakRecordingFile).close();
                        }
                        else
                        {
                            peakRecordingFile.createNewFile();
                        }

                        this.peakRecordingFileMap.put(new MapKey2<>(salvoId, dataId), peakRecordingFile);
                        this.peakRecordingBufferMap.clear();
                    }
                    catch (IOException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
                
            }
        }       
    }
    
    /**
     * Appends one record per frame to each peak file, two floats per shot: time and amplitude,
     * with +infinity and 0 for invalid shots. The time is the gate start plus sample index divided
     * by the digit frequency. For example, start 10.0, index 200 and frequency 100.0 give 12.0.
     * Echo data is extracted once per frame for every shot; plain peak data is extracted shot by
     * shot.
     */
    private void writePeakRecording(IFrameInfo frameInfo, IFrameExtractor frameExtractor, int frameId, IFrame frame)
    {
        for (int salvoId : frameInfo.getSalvoIds())
        {
            for (int dataId : frameInfo.getDataIds(salvoId))
            {
                if (frameInfo.hasPeakEchoData(salvoId, dataId))
                {
                    int shotCount = frameInfo.getShotCount(salvoId);
                    // Eight bytes per shot, so 64 shots need 512 bytes; the buffer is allocated
                    // once per key and reused until the map is cleared.
                    ByteBuffer peaks = this.peakRecordingBufferMap.computeIfAbsent(
                            new MapKey2<>(salvoId, dataId),
                            (key) -> ByteBuffer.allocate(2 * Float.BYTES * shotCount).order(ByteOrder.nativeOrder()));
                    long dataAddress = frameInfo.getPeakEchoDataAddress(frameId, salvoId, dataId);
                    int dataSize = frameInfo.getPeakEchoDataSize(frameId, salvoId, dataId);
                    ByteBuffer dataBuffer = frame.getBufferView(dataAddress, dataSize);
                    IFrameExtractor.IEchoData data = frameExtractor.extractPeakEchoData(dataBuffer, salvoId, dataId);
                    
                    double digitFrequency = this.getSettingsGenerator().getAcquisitionInformation().getSalvoAcquisitonInformation(salvoId).getDigitFrequency();
                    IGate gate = this.getSettingsGenerator().getAcquisitionInformation().getSalvoAcquisitonInformation(salvoId).getGate(dataId);
                    
                    // Cleared before filling and flipped after, so exactly shotCount pairs are
                    // written per frame.
                    peaks.clear();
                    for (int shotIndex : MathUtil.count(shotCount))
                    {
                        if (data.isValid(shotIndex))
                        {
                            float time = (float)(gate.getStart(shotIndex) + (data.getSampleIndex(shotIndex)) / digitFrequency);
                            peaks.putFloat(time);
                            float value = data.getValue(shotIndex);
                            peaks.putFloat(value);
                        }
                        else
                        {
                            peaks.putFloat(Float.POSITIVE_INFINITY);
                            peaks.putFloat(0.0f);
                        }
                    }
                    
                    peaks.flip();
                    File peakRecordingFile = this.peakRecordingFileMap.get(new MapKey2<>(salvoId, dataId));
                    
                    // Appends, so records accumulate in frame order across calls.
                    try(FileOutputStream stream = new FileOutputStream(peakRecordingFile, true))
                    {
                        stream.getChannel().write(peaks);
                    }
                    catch (IOException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
                else if (frameInfo.hasPeakData(salvoId, dataId))
                {
                    int shotCount = frameInfo.getShotCount(salvoId);
                    ByteBuffer peaks = this.peakRecordingBufferMap.computeIfAbsent(
                            new MapKey2<>(salvoId, dataId),
                            (key) -> ByteBuffer.allocate(2 * Float.BYTES * shotCount).order(ByteOrder.nativeOrder()));

                    double digitFrequency = this.getSettingsGenerator().getAcquisitionInformation().getSalvoAcquisitonInformation(salvoId).getDigitFrequency();
                    IGate gate = this.getSettingsGenerator().getAcquisitionInformation().getSalvoAcquisitonInformation(salvoId).getGate(dataId);
                    
                    peaks.clear();
                    for (int shotIndex : MathUtil.count(shotCount))
                    {
                        long dataAddress = frameInfo.getPeakDataAddress(frameId, salvoId, dataId, shotIndex);
                        int dataSize = frameInfo.getPeakDataSize(frameId, salvoId, dataId, shotIndex);
                        ByteBuffer dataBuffer = frame.getBufferView(dataAddress, dataSize);
                        IFrameExtractor.IPeakData data = frameExtractor.extractPeakData(dataBuffer, salvoId, dataId, shotIndex);
                        if (data.isValid())
                        {
                            float time = (float)(gate.getStart(shotIndex) + (data.getSampleIndex()) / digitFrequency);
                            peaks.putFloat(time);
                            float value = data.getValue();
                            peaks.putFloat(value);
                        }
                        else
                        {
                            peaks.putFloat(Float.POSITIVE_INFINITY);
                            peaks.putFloat(0.0f);
                        }
                    }
                    
                    peaks.flip();
                    File peakRecordingFile = this.peakRecordingFileMap.get(new MapKey2<>(salvoId, dataId));
                    
                    try(FileOutputStream stream = new FileOutputStream(peakRecordingFile, true))
                    {
                        stream.getChannel().write(peaks);
                    }
                    catch (IOException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
    }
    
    /**
     * Copies each temporary peak file next to the acquisition file under the same name, preceded
     * by a 20-byte header: frame count and shot count as ints, then minimum, maximum and reference
     * amplitude as floats. The frame count is the file size divided by eight bytes per shot; for
     * example 64 shots and 5120 bytes give 10 frames. Each temporary file is deleted once copied.
     */
    private void finalizePeakRecording(IFrameInfo frameInfo, File acquisitionFile)
    {
        for (int salvoId : frameInfo.getSalvoIds())
        {
            for (int dataId : frameInfo.getDataIds(salvoId))
            {
                if (frameInfo.hasPeakData(salvoId, dataId)
                        || frameInfo.hasPeakEchoData(salvoId, dataId))
                {
                    int shotCount = frameInfo.getShotCount(salvoId);
                    File peakRecordingFile = this.peakRecordingFileMap.get(new MapKey2<>(salvoId, dataId));
                    
                    try
                    {
                        File peakAcquisitionFile = new File(acquisitionFile.getParentFile(), peakRecordingFile.getName());
                        if (!peakAcquisitionFile.exists())
                        {
                            peakAcquisitionFile.createNewFile();
                        }

                        try(FileOutputStream outStream = new FileOutputStream(peakAcquisitionFile))
                        {
                            try(FileInputStream inStream = new FileInputStream(peakRecordingFile))
                            {                                   
                                long size = inStream.getChannel().size();
                                int frameCount = (int)(size / (2 * Float.BYTES * shotCount));

                                // write header
                                ByteBuffer buffer = ByteBuffer.allocate(Math.max(16 + Float.BYTES, 2 * Float.BYTES * shotCount));
                                buffer.order(ByteOrder.nativeOrder());
                                float minValue, maxValue, refValue;

                                // Several shots per salvo use the PA summed amplitude range; a
                                // single shot uses the conventional amplitude range.
                                if (shotCount > 1)
                                {
                                    minValue = (float) getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeMinValue();
                                    maxValue = (float) getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeMaxValue();
                                    refValue = (float) getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeRefValue();
                                }
                                else
                                {
                                    minValue = (float) getFirmwareProperties().asFwStandardProperties().getConvAmplitudeMinValue();
                                    maxValue = (float) getFirmwareProperties().asFwStandardProperties().getConvAmplitudeMaxValue();
                                    refValue = (float) getFirmwareProperties().asFwStandardProperties().getConvAmplitudeRefValue();
                                }

                                buffer.clear();
                                buffer.putInt(frameCount);
                                buffer.putInt(shotCount);
                                buffer.putFloat(minValue);
                                buffer.putFloat(maxValue);
                                buffer.putFloat(refValue);

                                buffer.flip();
                                outStream.getChannel().write(buffer);

                                // Copies one frame record at a time, with the limit set to exactly
                                // one record's bytes.
                                for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex)
                                {
                                    buffer.clear();
                                    buffer.limit(2 * Float.BYTES * shotCount);
                                    inStream.getChannel().read(buffer);

                                    buffer.flip();
                                    outStream.getChannel().write(buffer);
                                }
                            }
                        }
                        catch (IOException ex)
                        {
                            throw new RuntimeException(ex);
                        }
                        peakRecordingFile.delete();
                    }
                    catch (IOException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                    

                }
            }
        }
        
        // The per-frame buffers are dropped so the next recording allocates them from its own shot
        // counts.
        this.peakRecordingBufferMap.clear();
    }
    
    @Override
    public IFullSettingsData getCurrentSettings()
    {
        return this.currentFirwmareSupport.getSettingsGenerator().getCurrentSettings();
    }
    
    @Override
    public ByteBuffer allocateBuffer(int capacity)
    {
        // Passes true except in emulation; buffers obtained here are returned through
        // releaseBuffer.
        return NativeMethods.BufferAllocate(capacity, !this.useEmulation );
    }
    
    @Override
    public void releaseBuffer(ByteBuffer buffer)
    {
        NativeMethods.BufferRelease(buffer);
    }
    
    /**
     * Checked at every lockLosslessFrame; configure clears it, so it must be set again after a
     * full configuration.
     */
    public void configureAutoStopCondition(IAutoStopCondition autoStopCondition)
    {
        this.autoStopCondition = autoStopCondition;
    }

    public void clearAutoStopCondition()
    {
        this.autoStopCondition = null;
    }
    
    @Override
    public void updateSettingsMapping()
    {
        // Refreshes calibration, regenerates the firmware's settings mapping, then reapplies the
        // current settings through configure. That bumps the major id and clears the auto-stop
        // condition.
        if (!this.hardwareCalibrationManager.refresh()) { throw new HALInternalException("Fail to update hardware calibration");}
        this.currentFirwmareSupport.getSettingsGenerator().updateSettingsMapping();
        this.configure(getCurrentSettings());
    }
    
    public IPlatformConnection getPlatformConnnection()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public double getSettingMaxValue(String name)
    {
        // These setting queries need a selected firmware; they read currentFirwmareSupport
        // directly.
        return this.currentFirwmareSupport.getSettingsGenerator().getSettingMaxValue(name);
    }
    
    @Override
    public double getSettingMinValue(String name)
    {
        return this.currentFirwmareSupport.getSettingsGenerator().getSettingMinValue(name);
    }
    
    @Override
    public boolean settingExists(String name)
    {
        return this.currentFirwmareSupport.getSettingsGenerator().settingExists(name);
    }
}
