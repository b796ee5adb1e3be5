package com.valtevik.tokenmarker.md;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helping class for verifying end of emphasis:
 * when the end of the markup For inline emphasis is followed by one of the
 * following punctuation marks: . , ; : ! ?, then, we consider it legit to close
 * the markup.
 *
 */
public class MDLexerEmphasysEnd {

  /**
   * Created lazily without synchronization.
   */
  private static MDLexerEmphasysEnd instance = null;

  /**
   * 
   * @return singleton instance.
   */
  public static MDLexerEmphasysEnd getInstance() {
    if(instance == null) {
      instance = new MDLexerEmphasysEnd();
    }
    return instance;
  }

  // Possible combinations of emphasis end
  private List<String> end2 = new ArrayList<String>();
  private List<String> end3 = new ArrayList<String>();
  private List<String> end4 = new ArrayList<String>();

  // Initialize data
  private MDLexerEmphasysEnd() {
    // Each mark yields one asterisk and one underscore form per length, so each list holds 12
    // entries.
    List<String> punctuationMarks = Arrays.asList(".", ",", ";", ":", "?", "!");

    for (String pm : punctuationMarks) {
      end2.add("*" + pm);
      end2.add("_" + pm);

      end3.add("**" + pm);
      end3.add("__" + pm);

      end4.add("***" + pm);
      end4.add("___" + pm);
    }
  }

  /**
   * Computes the length of the emphasis end markup, including the following punctuation mark.
   * 
   * @param toCheck The string to look in
   * @return The length of the emphasis end found at the end of the string, or 0 if none.
   */
  public int getEmphasisEnd(String toCheck) {
    // Longest markup is checked first, otherwise "***." would match as the shorter "*." ending.
    // The strict greater-than means the string must hold at least one character before the markup:
    // "a**." gives 3, "**." alone gives 0.
    if(toCheck.length() > 4 && end4.contains(toCheck.substring(toCheck.length() - 4))) {
      return 4;
    } else if (toCheck.length() > 3 && end3.contains(toCheck.substring(toCheck.length() - 3))) {
      return 3;
    } else if (toCheck.length() > 2 && end2.contains(toCheck.substring(toCheck.length() - 2))) {
      return 2;
    }
    return 0;
  }
}
