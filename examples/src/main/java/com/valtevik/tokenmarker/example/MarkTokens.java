/*
 * Runs a token marker on a UTF-8 text file line by line and prints each token as offset, length,
 * id and covered text. The marker comes from the language argument through createMarker.
 * insertLines registers every line before marking starts. After each line, the second-level tokens
 * are printed too, when the marker returns a separate object for them.
 */
package com.valtevik.tokenmarker.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.valtevik.tokenmarker.LexerTokenMarker;
import com.valtevik.tokenmarker.json.JSONLexerTokenMarker;
import com.valtevik.tokenmarker.json.JSONSchemaLexerTokenMarker;
import com.valtevik.tokenmarker.md.MDLexerTokenMarker;
import com.valtevik.tokenmarker.xhtml.PHPXMLLexerTokenMarker;
import com.valtevik.tokenmarker.xhtml.WebXMLLexerTokenMarker;

import ro.sync.syntaxhighlight.marker.LineInfoTokens;
import ro.sync.syntaxhighlight.marker.TokenInfo;

/**
 * Does the editor's part: marks a file line by line with the token marker of a language and
 * prints each token.
 */
public class MarkTokens {

  /**
   * Expects exactly two arguments, the language key and the file path, and otherwise prints the
   * usage line and exits with status 1.
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: MarkTokens <json|jsonschema|md|php|web|html> <file>");
      System.exit(1);
    }
    LexerTokenMarker marker = createMarker(args[0]);
    List<String> lines = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
    // Announces all lines, from index 0 up to the line count, before any line is marked, so each
    // later markTokensSync call refers to a line the marker already knows about.
    marker.insertLines(0, lines.size());
    // One TokenInfo is reused as an output buffer; getTokenInfo overwrites its fields on every
    // call.
    TokenInfo info = new TokenInfo(0, 0, (byte) 0);
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      System.out.println("line " + (i + 1) + ": " + line);
      LineInfoTokens first = marker.markTokensSync(line, i);
      for (int n = 0; n < first.getSize(); n++) {
        first.getTokenInfo(n, info);
        System.out.println("  " + info.offset + " " + info.length + " " + info.id + " '" + text(line, info) + "'");
      }
      // Second-level tokens are printed only when they are a different object from the first-level
      // result. The check compares references, not contents.
      LineInfoTokens second = marker.getSecondLevelLineTokens(i);
      if (second != first) {
        System.out.println("  second level:");
        for (int n = 0; n < second.getSize(); n++) {
          second.getTokenInfo(n, info);
          System.out.println("    " + info.offset + " " + info.length + " " + info.id + " " + info.sId + " "
              + info.sTokenMarkerName + " '" + text(line, info) + "'");
        }
      }
    }
  }

  /**
   * Clamps both ends to the line length, so a token that runs past the end prints only what
   * exists. For the line abc with offset 2 and length 5, it prints c.
   */
  private static String text(String line, TokenInfo info) {
    return line.substring(Math.min(info.offset, line.length()), Math.min(info.offset + info.length, line.length()));
  }

  /**
   * The keys web and html both build WebXMLLexerTokenMarker and differ only in the boolean
   * argument. Any other key throws IllegalArgumentException before the file is read.
   */
  private static LexerTokenMarker createMarker(String language) {
    switch (language) {
      case "json":
        return new JSONLexerTokenMarker();
      case "jsonschema":
        return new JSONSchemaLexerTokenMarker();
      case "md":
        return new MDLexerTokenMarker();
      case "php":
        return new PHPXMLLexerTokenMarker();
      case "web":
        return new WebXMLLexerTokenMarker(false);
      case "html":
        return new WebXMLLexerTokenMarker(true);
      default:
        throw new IllegalArgumentException("Unknown language: " + language);
    }
  }
}
