/*
 * Parses a semicolon-separated settings file into per-group lists of SettingEntry rows. The
 * constructor only stores the path, and the getters return empty collections until initialize()
 * has run. Each row after the header is parsed by createEntry and appended to its group's list,
 * and group names are kept in the order they first appear.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class MappingFileReader {

  private final String                    pathToCsvFile;

  /**
   * Keyed by lowercased group name; the getters hand out these live collections themselves.
   */
  private final Map<String, List<SettingEntry>> entries   = new HashMap<>();
  private final List<String>              groupName = new ArrayList<>();

  public MappingFileReader(String pathToCsvFile) {
    this.pathToCsvFile = pathToCsvFile;
  }

  public void initialize() throws IOException {

    try (BufferedReader reader = new BufferedReader(new FileReader(pathToCsvFile))) {
      // skip first header row
      reader.readLine();

      List<SettingEntry> currentList = null;
      // This set is not reset when the group changes, so a parameter name already seen anywhere
      // earlier in the file triggers the error below.
      Set<String> paramNameSet = new HashSet<>();
      String currentGroup = null;
      String line;
      while ((line = reader.readLine()) != null) {
        SettingEntry entry = createEntry(line);

        // The map is looked up only when the group differs from the previous row's group. A group
        // that reappears after another group has its rows appended to its existing list.
        if (!entry.group.equals(currentGroup)) {
          currentGroup = entry.group;
          currentList = entries.get(currentGroup);
          if (currentList == null) {
            currentList = new ArrayList<>();
            entries.put(currentGroup, currentList);
            groupName.add(currentGroup);
          }
        }

        if (paramNameSet.contains(entry.paramName)) {
          throw new HALInternalException("Invalid settings.csv file !" + " <" + entry.paramName + "> is not unique is the group <" + entry.getGroup() + ">");
        }
        paramNameSet.add(entry.paramName);

        // noinspection ConstantConditions
        currentList.add(entry);
      }
    }
  }

  public Map<String, List<SettingEntry>> getEntries() {
    return entries;
  }

  public List<String> getGroupName() {
    return groupName;
  }

  // ///////////////////////////////////////////////////// //
  // -- PRIVATE METHODS -- //
  // ///////////////////////////////////////////////////// //

  private SettingEntry createEntry(String line) {
    StringTokenizer st = new StringTokenizer(line, ";");

    int nbTokens = st.countTokens();
    // Columns are name, bit width, bit offset, group and type, followed by zero or more values.
    // StringTokenizer skips empty fields, so an empty column shifts the later ones left.
    if (nbTokens < 5) throw new HALInternalException("nbTokens = " + nbTokens + " < 5");

    String paramName = st.nextToken().toLowerCase();
    byte nbBits = Byte.valueOf(st.nextToken());
    byte offsetBits = Byte.valueOf(st.nextToken());
    String group = st.nextToken().toLowerCase();
    // The type is not lowercased, and SettingType.fromString matches only lowercase keys, so any
    // other spelling gives a null type.
    String type = st.nextToken();

    int[] values = new int[nbTokens - 5];
    for (int i = 0; i < values.length; i++) {
      // For example, "4294967295" parses as a long, and its low 32 bits give the int -1; a number
      // outside the long range throws NumberFormatException.
      values[i] = (int) (Long.valueOf(st.nextToken()) & 0xFFFFFFFFL); // parsed as long, kept as its low 32 bits
    }

    return new SettingEntry(paramName, nbBits, offsetBits, group, SettingType.fromString(type), values);
  }

  public static class SettingEntry {
    final String paramName;
    final byte nbBits;
    final byte offsetBits;
    final String group;
    final SettingType type;
    final int[] values;

    public SettingEntry(String paramName, byte nbBits, byte offsetBits, String group, SettingType type, int[] values) {
      this.paramName = paramName;
      this.nbBits = nbBits;
      this.offsetBits = offsetBits;
      this.group = group;
      this.type = type;
      this.values = values;
    }

    public String getParamName() {
      return paramName;
    }

    public byte getNbBits() {
      return nbBits;
    }

    public byte getOffsetBits() {
      return offsetBits;
    }

    public String getGroup() {
      return group;
    }

    public SettingType getType() {
      return type;
    }

    public int[] getValues() {
      return values;
    }
  }
}
