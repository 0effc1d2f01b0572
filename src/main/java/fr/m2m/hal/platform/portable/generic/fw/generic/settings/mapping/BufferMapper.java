/*
 * Lays out named groups of settings as consecutive byte ranges in one direct ByteBuffer, then
 * reads and writes single bit fields in it by parameter name and iteration number. The constructor
 * builds the layout from the settings groups' order and repetition counts, sizes the buffer and
 * fills it with defaults. Each accessor resolves a name to its Group, then to its Mapping,
 * computes the field's byte position and hands the bit offset and width to BufferIO. The export
 * methods read values back through the same getters to write a text or CSV file, or write the raw
 * buffer to a file. The buffer's position is shared state: default filling moves it, and binary
 * export resets it to zero.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BufferMapper implements IBufferMapper {

    /**
     * Holds every group plus the optional extra area, rounded up to the padding multiple; it is
     * allocated once in the constructor and never replaced.
     */
    private final BufferIO buffer;
    /**
     * Ordered as the settings groups are ordered, which is also their order in the buffer.
     */
    private final Group[] groups;
    /**
     * Byte offset just past the last group, so it is also the total size of all groups.
     */
    private final int settingsSize; // in bytes
    private final int extraSettingsOffset; // in bytes
    private final int extraSettingsSize; // in bytes
    /**
     * Repetition count given to the "setting_dynamic" group when its settings group declares -1.
     */
    private final int nbTimeslot;

    public BufferMapper(List<MappingGroup> mappingGroups, SettingsGroup[] settingsGroups, int nbTimeslot, int settingsBuffPaddingInBytes) {
        this(mappingGroups, settingsGroups, nbTimeslot, settingsBuffPaddingInBytes, 0, 0);
    }

    /**
     * The outer loop runs over settingsGroups, so buffer order follows that array and not the
     * mapping list. A settings group with no mapping group of the same name gets no space.
     */
    public BufferMapper(List<MappingGroup> mappingGroups, SettingsGroup[] settingsGroups, int nbTimeslot, int settingsBuffPaddingInBytes, int extraSettingsOffsetInBytes,
            int extraSettingsSizeInBytes) {
        this.nbTimeslot = nbTimeslot;
        this.groups = new Group[mappingGroups.size()];
        int idx = 0;
        int positionOfFirstIteration = 0;
        for (SettingsGroup settingsGroup : settingsGroups) {
            for (MappingGroup mappingGroup : mappingGroups) {
                if (settingsGroup.getName().equals(mappingGroup.name)) {
                    int repeatition = settingsGroup.getRepeatition();
                    if (repeatition == -1) {
                        // Only the group named "setting_dynamic" may use -1; it is then repeated
                        // once per timeslot.
                        if (settingsGroup.getName().equals("setting_dynamic")) {
                            repeatition = nbTimeslot;
                        } else {
                            throw new HALInternalException("Only SETTING_DYNAMIC group can use -1 as repeatition value");
                        }
                    }
                    final Group group = new Group(mappingGroup, positionOfFirstIteration, repeatition);
                    // Each group starts where the previous one ends. For example, a group with an
                    // 8-byte iteration repeated 3 times starting at 0 takes bytes 0 to 23, and the
                    // next group starts at 24.
                    positionOfFirstIteration += mappingGroup.getIterationSizeInBytes() * repeatition;
                    groups[idx++] = group;
                    // Only the first mapping group with a matching name is used.
                    break;
                }
            }
        }
        settingsSize = positionOfFirstIteration;
        this.extraSettingsOffset = extraSettingsOffsetInBytes;
        this.extraSettingsSize = extraSettingsSizeInBytes;

        // The extra area starts at extraSettingsOffsetInBytes when that lies past the groups;
        // otherwise it directly follows them. For example, with settingsSize 100, offset 120 and
        // extra size 16, the total is 100 + 20 + 16 = 136.
        int paddingAreaSize = (extraSettingsOffsetInBytes > settingsSize) ? (extraSettingsOffsetInBytes - settingsSize) : 0;
        int sizeBuffer = settingsSize + paddingAreaSize + extraSettingsSize;
        // Rounds up to a multiple of the padding: 136 with padding 64 leaves 8, so 56 is added to
        // give 192. A padding of zero would make the modulo throw ArithmeticException.
        if ((sizeBuffer % settingsBuffPaddingInBytes) != 0) {
            sizeBuffer += settingsBuffPaddingInBytes - (sizeBuffer % settingsBuffPaddingInBytes);
        }
        this.buffer = new BufferIO(ByteBuffer.allocateDirect(sizeBuffer));
        initializeWithDefaultValues();
    }

    @Override
    public void initializeWithDefaultValues() {
        for (Group group : groups) {
            // Jumps to the group's start, because a group's iterations are written back to back
            // with no gap.
            buffer.getBuffer().position(group.getPositionOfFirstIteration());
            final ByteBuffer[] defaultValues = group.getMappingGroup().getDefaultIterationValues();
            final int maxIt = group.getNbIteration();
            for (int i = 0; i < maxIt; i++) {
                if (defaultValues.length == 0) {
                    throw new HALInternalException("No default values !");
                }
                // When fewer default iterations exist than repetitions, every later iteration gets
                // the first default. For example, with 2 defaults and 5 iterations, iterations 2
                // to 4 copy defaults[0].
                ByteBuffer bb = i < defaultValues.length ? defaultValues[i] : defaultValues[0];
                // put() drains the source buffer, and the same default buffer may be reused for
                // several iterations or later resets, so its position must go back to zero first.
                bb.rewind();
                buffer.getBuffer().put(bb);
            }
        }
    }

    @Override
    public int getParamSizeInBit(String paramName) {
        final Group group = getGroupFromParamName(paramName);
        final Mapping mapping = getMapping(group, paramName);
        return mapping.getNbBits();
    }

    @Override
    public SettingType getParamType(String paramName) {
        final Group group = getGroupFromParamName(paramName);
        final Mapping mapping = getMapping(group, paramName);
        return mapping.getType();
    }

    @Override
    public int countParam(String pattern) {
        int cpt = 0;
        for (Group group : groups) {
            cpt += group.countParam(pattern);
        }
        return cpt;
    }

    /**
     * Returns the first group whose mapping group holds the name, so a name present in two groups
     * always resolves to the earlier one.
     */
    private Group getGroupFromParamName(String paramName) {
        for (Group group : groups) {
            final Mapping mapping = group.getMappingGroup().get(paramName);
            if (mapping != null) {
                return group;
            }
        }
        throw new HALInternalException("Parameter \"" + paramName + "\" not found !");
    }

    /**
     * Repeats the lookup to get the Mapping itself, so callers pass the group returned by
     * getGroupFromParamName.
     */
    private Mapping getMapping(Group group, String paramName) {
        final Mapping mapping = group.getMappingGroup().get(paramName);
        if (mapping != null) {
            return mapping;
        }
        throw new HALInternalException("Parameter \"" + paramName + "\" not found !");
    }

    @Override
    public void setSignedValue(String paramName, int numIteration, int value) {
        try {
            final Group group = getGroupFromParamName(paramName);
            final Mapping mapping = getMapping(group, paramName);

            // Byte position = group start + iteration * iteration size + field byte offset. For
            // example, 24 + 2 * 8 + 3 = 43; offsetInBits then picks the bit inside that location.
            int positionInBytes = group.getPositionOfFirstIteration() + group.getMappingGroup().getIterationSizeInBytes() * numIteration + mapping.getOffsetInBytes();
            // A 32-bit field fills a whole int, so it is written directly; narrower fields go
            // through the custom bit-packing path.
            if (mapping.nbBits == 32) {
                buffer.putInt(positionInBytes, value);
            } else {
                buffer.putSignedCustom(positionInBytes, mapping.offsetInBits, mapping.nbBits, value);
            }
        } catch (HALInvalidValueException exception) {
            throw new HALInvalidValueException(paramName + " Iteration=" + numIteration, value, exception);
        }
    }

    @Override
    public int getSignedParam(String paramName, int numIteration) {
        final Group group = getGroupFromParamName(paramName);
        final Mapping mapping = getMapping(group, paramName);
        final int positionInBytes = group.getPositionOfFirstIteration() + group.getMappingGroup().getIterationSizeInBytes() * numIteration + mapping.getOffsetInBytes();

        // A signed int can hold at most 32 bits, so wider mappings are rejected before reading.
        if (mapping.nbBits > 32) {
            throw new HALInternalException("Bad mapping for \"" + paramName + "\"");
        }
        if (mapping.nbBits == 32) {
            return buffer.getInt(positionInBytes);
        }
        return buffer.getSignedCustom(positionInBytes, mapping.offsetInBits, mapping.nbBits);

    }

    @Override
    public void setUnsignedValue(String paramName, int numIteration, int value) {
        try {
            final Group group = getGroupFromParamName(paramName);
            final Mapping mapping = getMapping(group, paramName);

            int positionInBytes = group.getPositionOfFirstIteration() + group.getMappingGroup().getIterationSizeInBytes() * numIteration + mapping.getOffsetInBytes();
            if (mapping.nbBits == 32) {
                buffer.putInt(positionInBytes, value);
            } else {
                buffer.putUnsignedCustom(positionInBytes, mapping.offsetInBits, mapping.nbBits, value);
            }
        } catch (HALInvalidValueException | IndexOutOfBoundsException exception) {
            throw new HALInvalidValueException(paramName + " Iteration=" + numIteration, value, exception);
        }

    }

    @Override
    public int getUnsignedParam(String paramName, int numIteration) {
        final Group group = getGroupFromParamName(paramName);
        final Mapping mapping = getMapping(group, paramName);
        int positionInBytes = group.getPositionOfFirstIteration() + group.getMappingGroup().getIterationSizeInBytes() * numIteration + mapping.getOffsetInBytes();

        // A 32-bit unsigned value does not fit in a signed int, so 32 bits and more are rejected
        // here; getUnsignedParam63 covers wider fields.
        if (mapping.nbBits >= 32) {
            throw new HALInternalException("Bad mapping for \"" + paramName + "\"");
        }
        return buffer.getUnsignedCustom(positionInBytes, mapping.offsetInBits, mapping.nbBits);
    }

    /**
     * Returns a long, so unsigned fields up to 63 bits can be read; used by the CSV export.
     */
    private long getUnsignedParam63(String paramName, int numIteration) {
        final Group group = getGroupFromParamName(paramName);
        final Mapping mapping = getMapping(group, paramName);
        int positionInBytes = group.getPositionOfFirstIteration() + group.getMappingGroup().getIterationSizeInBytes() * numIteration + mapping.getOffsetInBytes();
        if (mapping.nbBits >= 64) {
            throw new HALInternalException("Bad mapping for \"" + paramName + "\"");
        }
        return buffer.getUnsignedCustom63(positionInBytes, mapping.offsetInBits, mapping.nbBits);
    }

    @Override
    public void setFloatValue(String paramName, int numIteration, float value) {
        final Group group = getGroupFromParamName(paramName);
        final Mapping mapping = getMapping(group, paramName);

        final int positionInBytes = group.getPositionOfFirstIteration() + group.getMappingGroup().getIterationSizeInBytes() * numIteration + mapping.getOffsetInBytes();
        // Only 32-bit fields can hold a float; any other width is reported as an invalid value.
        if (mapping.nbBits == 32) {
            this.buffer.putFloat(positionInBytes, value);
        } else {
            throw new HALInvalidValueException("Invalid parameter: " + paramName + " numIt=" + numIteration + " value=" + value + "  sizeParam=" + mapping.nbBits);
        }
    }

    private float getFloatValue(String paramName, int numIteration) {
        final Group group = getGroupFromParamName(paramName);
        final Mapping mapping = getMapping(group, paramName);
        int positionInBytes = group.getPositionOfFirstIteration() + group.getMappingGroup().getIterationSizeInBytes() * numIteration + mapping.getOffsetInBytes();
        if (mapping.nbBits == 32) {
            return this.buffer.getFloat(positionInBytes);
        } else {
            // Returns NaN instead of throwing, so the CSV export can still write a line for a
            // float field of another width.
            return Float.NaN;
        }
    }

    @Override
    public void setBoolean(String key, int numIteration, boolean value) {
        // Stores true as 1 and false as 0 through the unsigned path, so the field's width checks
        // apply.
        setUnsignedValue(key, numIteration, value ? 1 : 0);
    }

    @Override
    public void setFloatArray(String key, double[] values) {
        for (int i = 0; i < values.length; i++) {
            setFloatValue(key + "_" + i, 0, (float) values[i]);
        }
    }

    @Override
    public void setUnsignedArray(String key, int[] values) {
        for (int i = 0; i < values.length; i++) {
            setUnsignedValue(key + "_" + i, 0, values[i]);
        }
    }

    @Override
    public void setSignedArray(String key, int[] values) {
        for (int i = 0; i < values.length; i++) {
            setSignedValue(key + "_" + i, 0, values[i]);
        }
    }

    @Override
    public void exportSettingsInTxtFormatOld(File file, String... excludedParamsGroups) throws IOException {
        try (FileWriter fw = new FileWriter(file); BufferedWriter bw = new BufferedWriter(fw)) {

            final List<Mapping> flatList = createMappingFlatList(excludedParamsGroups);
            // Sorts by parameter name, ignoring case, so lines are grouped alphabetically and not
            // by buffer position.
            Collections.sort(flatList, new Comparator<Mapping>() {

                @Override
                public int compare(Mapping o1, Mapping o2) {
                    return o1.paramName.compareToIgnoreCase(o2.paramName);
                }
            });

            for (Mapping mapping : flatList) {
                final Group group = getGroupFromParamName(mapping.getParamName());
                int localOffsetInBytes = mapping.getOffsetInBytes();
                int maxIt = group.getNbIteration();
                if (maxIt == -1) {
                    if (mapping.getParamName().equals("setting_dynamic")) {
                        maxIt = nbTimeslot;
                    } else {
                        throw new HALInternalException("Only SETTING_DYNAMIC group can use -1 as repeatition value");
                    }
                }

                // One line per iteration; the address is a bit offset from the group's start,
                // advancing by one iteration size each time. Values are always read as signed.
                for (int i = 0; i < maxIt; i++) {
                    bw.write(mapping.paramName + " (addr=" + (localOffsetInBytes * 8 + mapping.offsetInBits) + "bits, taille=" + mapping.nbBits + "bits) = " + getSignedParam(mapping.paramName, i) + "\n");
                    localOffsetInBytes += group.getMappingGroup().getIterationSizeInBytes();
                }
            }
        }
    }

    /**
     * Group names are matched against the exclusion list ignoring case.
     */
    private List<Mapping> createMappingFlatList(String... excludedParamsGroups) {
        final List<Mapping> flatList = new ArrayList<>();
        for (Group group : groups) {
            boolean keep = true;
            final String groupName = group.getMappingGroup().getName();
            for (String excludedParamsGroup : excludedParamsGroups) {
                if (groupName.equalsIgnoreCase(excludedParamsGroup)) {
                    keep = false;
                }
            }
            if (keep) {
                flatList.addAll(group.getMappingGroup().getValues());
            }
        }
        return flatList;
    }

    @Override
    public void exportSettingsInTxtFormat(File file, String... excludedParamsGroups) throws IOException {
        exportCsv(file, excludedParamsGroups);
    }

    private void exportCsv(File file, String... excludedParamsGroups) throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            bw.write("GlobalOffset;GroupOffset;GroupName;Name;Size(in bit);Pos(in bit);Value");
            bw.newLine();
            final StringBuilder sb = new StringBuilder();
            // starts at -4 so that the first word-aligned field is reported at offset 0
            int globalIndex = -4;
            for (Group group : groups) {
                boolean keepGroup = true;
                for (String excludedParamsGroup : excludedParamsGroups) {
                    if (group.getMappingGroup().getName().equalsIgnoreCase(excludedParamsGroup)) {
                        keepGroup = false;
                    }
                }
                if (!keepGroup) {
                    // Skipped groups still advance globalIndex by their full size, so the offsets
                    // of the groups after them are unchanged.
                    globalIndex += group.getSizeInBytes();
                    continue;
                }

                final List<Mapping> groupMappings = new ArrayList<>();
                groupMappings.addAll(group.getMappingGroup().getValues());
                Collections.sort(groupMappings, new Comparator<Mapping>() {

                    @Override
                    public int compare(Mapping o1, Mapping o2) {
                        // Orders fields by their bit position within an iteration; for example,
                        // byte 2 bit 3 sorts as 19.
                        return (o1.offsetInBytes * 8 + o1.offsetInBits) - (o2.offsetInBytes * 8 + o2.offsetInBits);
                    }
                });
                for (int iterationIdx = 0; iterationIdx < group.getNbIteration(); iterationIdx++) {
                    for (Mapping mapping : groupMappings) {
                        // globalIndex advances by 4 only for a field that starts at bit 0; fields
                        // with a non-zero bit offset share the previous value.
                        globalIndex += (mapping.getOffsetInBits() == 0 ? 4 : 0);
                        sb.setLength(0);
                        sb.append(globalIndex);
                        sb.append(";");
                        // Byte offset of the field from the group's start, counting earlier
                        // iterations.
                        sb.append(mapping.getOffsetInBytes() + (iterationIdx * group.getMappingGroup().getIterationSizeInBytes()));
                        sb.append(";");
                        sb.append(group.getMappingGroup().getName());
                        sb.append(";");
                        sb.append(mapping.getParamName());
                        sb.append(";");
                        sb.append(mapping.getNbBits());
                        sb.append(";");

                        sb.append(mapping.getOffsetInBits());
                        sb.append(";");
                        // The value column follows the field type: flags and unsigned use the
                        // 63-bit reader, and any other type throws.
                        switch (mapping.getType()) {
                        case Flags:
                        case Unsigned:
                            sb.append(getUnsignedParam63(mapping.paramName, iterationIdx));
                            break;
                        case Signed:
                            sb.append(getSignedParam(mapping.paramName, iterationIdx));
                            break;
                        case Float:
                            sb.append(getFloatValue(mapping.paramName, iterationIdx));
                            break;
                        default:
                            throw new HALUnsupportedOperationException();
                        }

                        bw.write(sb.toString());
                        bw.newLine();
                    }
                }
            }

        }
    }

    @Override
    public void exportSettingsInBinaryFile(File file) throws IOException {
        // The file is overwritten, not appended to.
        final FileOutputStream fos = new FileOutputStream(file, false);
        final FileChannel wChannel = fos.getChannel();
        // Rewinding first makes the channel write the whole buffer from byte 0 to the limit;
        // rewinding afterwards leaves the position at 0 for later users.
        this.buffer.getBuffer().rewind();
        wChannel.write(this.buffer.getBuffer());
        this.buffer.getBuffer().rewind();
        wChannel.close();
        fos.close();
    }

    @Override
    public ByteBuffer getBuffer() {
        return buffer.getBuffer();
    }

    @Override
    public int getSettingsSize() {
        return this.settingsSize;
    }

    @Override
    public int getExtraSettingsSize() {
        return this.extraSettingsSize;
    }

    @Override
    public int getExtraSettingsOffset() {
        return this.extraSettingsOffset;
    }

    @Override
    public int round(double value, double granularity) {
        // Rounds to the nearest multiple count. For example, value 2.6 with granularity 0.5 gives
        // (2.6 + 0.25) / 0.5 = 5.7, which is cast to 5.
        return (int) ((value + granularity / 2) / granularity);
    }

    @Override
    public int getTimeslotCount() {
        return nbTimeslot;
    }
}
