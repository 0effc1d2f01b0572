/*
 * Holds the Mappings of one named group, keyed by parameter name, and works out the byte size of
 * one iteration of that group.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MappingGroup {

  final Map<String, Mapping> mappings = new HashMap<>();
  final String               name;

  private int                sizeInBytes       = 0;
  private ByteBuffer[]       defaultIterationValues;

  public MappingGroup(String name) {
    this.name = name;
  }

  public void add(Mapping mapping) {
    // Only a mapping that starts at bit 0 opens a new 32-bit word, and fields at other bit offsets
    // share that word. Bit offsets 0, 8 and 0 therefore give 8 bytes.
    if (mapping.offsetInBits == 0) {
      sizeInBytes += 4; // int32
    }
    mappings.put(mapping.paramName, mapping);
  }

  public Mapping get(String paramName) {
    return mappings.get(paramName);
  }

  /**
   * String.matches needs the whole key to match the regular expression, not just part of it.
   */
  public int countParam(String pattern) {
    int cpt = 0;
    for (String key : mappings.keySet()) {
      if (key.matches(pattern)) cpt++;
    }
    return cpt;
  }

  public int getIterationSizeInBytes() {
    return sizeInBytes;
  }

  public ByteBuffer[] getDefaultIterationValues() {
    return defaultIterationValues;
  }

  public void setDefaultIterationValues(ByteBuffer[] defaultIterationValues) {
    this.defaultIterationValues = defaultIterationValues;
  }

  public Collection<Mapping> getValues() {
    return mappings.values();
  }

  public String getName() {
    return name;
  }
}
