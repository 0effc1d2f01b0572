/*
 * Loads group descriptions from a semicolon-separated file whose first row is a header and whose
 * other rows each hold a name, a position and a repetition count. The constructor does all the
 * work: it builds one SettingsGroup per row, then puts each group in the array slot its position
 * names, so the array follows positions rather than row order. A read error, an empty file, a bad
 * position or an unfilled slot throws HALInternalException.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class GroupFileReader {

  private final SettingsGroup[] settingsGroups;

  public GroupFileReader(String pathToCsvFile) {
    List<SettingsGroup> currentList = new ArrayList<>();

    try (BufferedReader reader = new BufferedReader(new FileReader(pathToCsvFile))) {
      // skip first header row
      reader.readLine();

      String line;
      while ((line = reader.readLine()) != null) {
        currentList.add(createSettingsGroup(line));
      }
    } catch (IOException e) {
      throw new HALInternalException(e);
    }

    int groupCount = currentList.size();
    if (groupCount == 0) {
      throw new HALInternalException("Invalid group description file \"" + pathToCsvFile + "\". No group found !");
    }

    settingsGroups = new SettingsGroup[groupCount];
    try {
      // With n rows, the values returned by getPosition must be exactly 0 to n-1. For three rows,
      // positions 0, 2, 2 leave slot 1 null and fail the check below, while 0, 1, 3 overflow the
      // array.
      for (SettingsGroup settingsGroup : currentList) settingsGroups[settingsGroup.getPosition()] = settingsGroup;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new HALInternalException("Invalid group description file \"" + pathToCsvFile + "\"; Invalid position", e);
    }

    for (int idx = 0; idx < groupCount; idx++) {
      if (settingsGroups[idx] == null) {
        throw new HALInternalException("Invalid group description file \"" + pathToCsvFile + "\"");
      }
    }
  }

  public SettingsGroup[] getGroups() {
    return settingsGroups;
  }

  // ///////////////////////////////////////////////////// //
  // -- PRIVATE METHODS -- //
  // ///////////////////////////////////////////////////// //

  private SettingsGroup createSettingsGroup(String line) {
    StringTokenizer st = new StringTokenizer(line, ";");

    int nbTokens = st.countTokens();
    // StringTokenizer skips empty fields, so "a;;1" has two tokens and is rejected; a non-numeric
    // position or repetition throws NumberFormatException.
    if (nbTokens != 3) throw new HALInternalException("nbTokens = " + nbTokens + " != 3");

    String groupName = st.nextToken().toLowerCase();
    Integer position = Integer.valueOf(st.nextToken());
    Integer repeatition = Integer.valueOf(st.nextToken());
    return new SettingsGroup(groupName, position, repeatition);
  }
}
