/*
 * Ways a setting's bits can be interpreted, with a lookup from the lowercase type names used in
 * the settings file.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import java.util.HashMap;
import java.util.Map;

public enum SettingType {

  Unsigned,
  Signed,
  Float,
  Flags;

  static Map<String, SettingType> typeMap;

  static {
    typeMap = new HashMap<>();
    typeMap.put("unsigned", Unsigned);
    typeMap.put("signed", Signed);
    typeMap.put("float", Float);
    typeMap.put("flags", Flags);
  }

  /**
   * Returns null for any name other than the four exact lowercase keys.
   */
  static SettingType fromString(String value) {
    return typeMap.get(value);
  }
}
