package com.valtevik.tokenmarker.xsl;

/**
 * One entry of the imbrication level stack: the text value template activation flag and the
 * element nesting level, packed in one byte kept in 0..127 (flag in bit 6, level in bits 0..5).
 */
public class ImbricationLevel {

  private static final int ENABLED_BIT = 0x40;

  private static final int LEVEL_MASK = 0x3F;

  private final byte value;

  public ImbricationLevel(byte value) {
    // Bit 7 is masked off, so the stored byte is never negative.
    this.value = (byte) (value & 0x7F);
  }

  public ImbricationLevel(boolean enabled) {
    this((byte) (enabled ? ENABLED_BIT : 0));
  }

  public int getLevel() {
    return value & LEVEL_MASK;
  }

  public boolean isEnabled() {
    return (value & ENABLED_BIT) != 0;
  }

  public byte getByteValue() {
    return value;
  }

  /**
   * @return the entry one level deeper; the level stops at 63.
   */
  public ImbricationLevel increase() {
    // Clamped to 63, the most bits 0..5 hold; level 63 stays 63, since a 64th level would spill
    // into the flag bit.
    int level = Math.min(getLevel() + 1, LEVEL_MASK);
    // The flag is kept as it was; only the level bits change.
    return new ImbricationLevel((byte) ((value & ENABLED_BIT) | level));
  }

  /**
   * @return the entry one level up; the level stops at 0.
   */
  public ImbricationLevel decrease() {
    int level = Math.max(getLevel() - 1, 0);
    return new ImbricationLevel((byte) ((value & ENABLED_BIT) | level));
  }
}
