/*
 * Tests the JSON token markers line by line: lines are registered with insertLines, each line is
 * marked with markTokens, and the helper gathers ids up to the end-of-line id 127 while checking
 * that the tokens cover the line without gaps. The cases cover a comment or string carried across
 * lines, schema keyword ids, next-line requests when a line's end state changes, and inserting,
 * deleting and resetting lines.
 */
package com.valtevik.tokenmarker.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.valtevik.tokenmarker.LexerTokenMarker;

import ro.sync.syntaxhighlight.marker.Token;

class JSONLexerTokenMarkerTest {

  /** Marks the line and returns its ids, checking that the tokens cover it without gaps. */
  private static byte[] ids(LexerTokenMarker marker, String line, int index) {
    List<Byte> ids = new ArrayList<>();
    int offset = 0;
    // The loop stops at the first id 127 even if t.next is set.
    for (Token t = marker.markTokens(line, index); t != null; t = t.next) {
      assertEquals(offset, t.offsetInLine);
      offset += t.length;
      ids.add(t.id);
      if (t.id == 127) {
        break;
      }
    }
    // With the per-token offset check, this proves the tokens cover the line exactly, with no gap
    // or overlap.
    assertEquals(line.length(), offset);
    byte[] result = new byte[ids.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ids.get(i);
    }
    return result;
  }

  @Test
  void marksMultiLineJsonWithCarriedComment() {
    LexerTokenMarker marker = new JSONLexerTokenMarker();
    // Lines must be registered before marking; marking an index past them throws, as
    // insertDeleteAndResetLines shows.
    marker.insertLines(0, 3);
    assertArrayEquals(new byte[] {0, 0, 3, 9, 0, 8, 21, 0, 1, 127}, ids(marker, "{ \"a\": -1.5e3, /* x", 0));
    assertArrayEquals(new byte[] {1, 0, 3, 0, 9, 0, 0, 6, 21, 7, 0, 127}, ids(marker, "y */ 'b' : [true,null]", 1));
    assertArrayEquals(new byte[] {0, 127}, ids(marker, "}", 2));
  }

  @Test
  void schemaKeywordsOnlyInSchemaMode() {
    String line = "{\"type\": \"type\", \"$schema\": \"x\"}";
    LexerTokenMarker schema = new JSONSchemaLexerTokenMarker();
    schema.insertLines(0, 1);
    // In schema mode the keys "type" and "$schema" get 17 and 12, while the same text as a value
    // stays 4; the plain marker gives 3 to both keys.
    assertArrayEquals(new byte[] {0, 17, 9, 0, 4, 21, 0, 12, 9, 0, 4, 0, 127}, ids(schema, line, 0));
    LexerTokenMarker json = new JSONLexerTokenMarker();
    json.insertLines(0, 1);
    assertArrayEquals(new byte[] {0, 3, 9, 0, 4, 21, 0, 3, 9, 0, 4, 0, 127}, ids(json, line, 0));
  }

  @Test
  void requestsNextLineWhenEndStateChanges() {
    LexerTokenMarker marker = new JSONLexerTokenMarker();
    marker.insertLines(0, 2);
    ids(marker, "[1,", 0);
    assertFalse(marker.isNextLineRequested());
    ids(marker, "[\"open", 0);
    assertTrue(marker.isNextLineRequested());
    assertArrayEquals(new byte[] {4, 0, 127}, ids(marker, "still\"]", 1));
    ids(marker, "[\"closed\",", 0);
    assertTrue(marker.isNextLineRequested());
    assertArrayEquals(new byte[] {0, 0, 127}, ids(marker, "x]", 1));
  }

  @Test
  void insertDeleteAndResetLines() {
    LexerTokenMarker marker = new JSONLexerTokenMarker();
    marker.insertLines(0, 2);
    ids(marker, "\"open", 0);
    ids(marker, "x\"", 1);
    marker.insertLines(0, 1);
    assertEquals(3, marker.getLineCount());
    assertEquals(marker.getPrimaryLexicalState(-1), marker.getPrimaryLexicalState(0));
    assertNotEquals(marker.getPrimaryLexicalState(0), marker.getPrimaryLexicalState(1));
    marker.deleteLines(0, 1);
    assertEquals(2, marker.getLineCount());
    assertNotEquals(marker.getPrimaryLexicalState(-1), marker.getPrimaryLexicalState(0));
    assertEquals(marker.getPrimaryLexicalState(-1), marker.getPrimaryLexicalState(1));
    // With two lines, index 2 is out of range.
    assertThrows(IllegalArgumentException.class, () -> marker.markTokens("x", 2));

    marker.insertLines(2, 1);
    ids(marker, "2", 2);
    // After resetLineCache a single line remains, and its tokens are only the end-of-line id 127.
    marker.resetLineCache();
    assertEquals(1, marker.getLineCount());
    assertEquals(127, marker.getFirstLevelLineTokens(0).getTokenInfo(0, null).id);
    marker.insertLines(1, 2);
    assertArrayEquals(new byte[] {8, 127}, ids(marker, "3", 2));
  }
}
