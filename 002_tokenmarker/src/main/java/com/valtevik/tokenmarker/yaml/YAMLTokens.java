package com.valtevik.tokenmarker.yaml;

import ro.sync.syntaxhighlight.marker.Tokens;

/**
 * Syntax highlight tokens.
 */
public class YAMLTokens extends Tokens
{
  /**
   * A mapping key.
   */
  public final static byte KEY=3;
  /**
   * A YAML tag, such as an explicit type marker. Its value 25 is the largest in this class and
   * must stay distinct from every other token id here, since each id selects its own highlight
   * style.
   */
  public final static byte TAG=25;
  /**
   * A double-quoted string.
   */
  public final static byte VALUE_DQ=4;
  /**
   * A single-quoted string.
   */
  public final static byte VALUE_SQ=5;
  /**
   * A non quoted string.
   */
  public final static byte VALUE_UQ=6;
  
  /**
   * A YAML anchor.
   */
  public final static byte ANCHOR=7;
  
  /**
   * A YAML reference.
   */
  public final static byte REFERENCE=8;

  /**
   * Comma
   */
  public static final byte COMMA = 21;

  /**
   * Mapping stop.
   */
  public static final byte COLON = 9;
  
  /**
   * Cast.
   */
  public static final byte CAST = 24;
  
  /**
   * YAML boolean values.
   */
  public static final byte BOOLEAN = 12;
  
  /**
   * YAML number values.
   */
  public static final byte NUMBER = 13;
  
  /**
   * YAML null values.
   */
  public static final byte NULL = 14;
  
  /**
   * Literal block scalar character.
   */
  public static final byte LITERAL_BLOCK_SCALAR = 15;
  
  /**
   * Folded block scalar character.
   */
  public static final byte FOLDED_BLOCK_SCALAR = 16;
  
  /**
   * Question mark that points a complex mapping key
   */
  public static final byte COMPLEX_MAPPING_KEY = 17;
  
  /**
   * The dash that starts a block sequence entry. Keep 19 unused by any other token in this class.
   */
  public static final byte LIST_ITEM_START = 19;
  
  /**
   * YAML start delimiter.
   */
  public final static byte YAML_START=20;

  /**
   * YAML end delimiter.
   */
  public final static byte YAML_END=22;
  
  /**
   * The comments in the YAML file.
   */
  public final static byte COMMENT=1;
}
