/*
 * Immutable record of where one parameter sits in a settings buffer: its byte offset, its bit
 * offset and width, and how its bits are interpreted.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

public class Mapping {

  /**
   * Package-private so MappingGroup can read paramName and offsetInBits directly.
   */
  final String      paramName;
  final int         offsetInBytes;
  final byte        offsetInBits;
  final byte        nbBits;
  final SettingType type;

  public Mapping(String paramName, int offsetInBytes, byte offsetInBits, byte nbBits, SettingType type) {
    this.paramName = paramName;
    this.offsetInBytes = offsetInBytes;
    this.offsetInBits = offsetInBits;
    this.nbBits = nbBits;
    this.type = type;
  }

  public String getParamName() {
    return paramName;
  }

  public int getOffsetInBytes() {
    return offsetInBytes;
  }

  public byte getOffsetInBits() {
    return offsetInBits;
  }

  public byte getNbBits() {
    return nbBits;
  }

  public SettingType getType() {
    return type;
  }
}
