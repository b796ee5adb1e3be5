// Stand-in for the editor's interface of a line-by-line token marker.
package ro.sync.syntaxhighlight.marker;

import com.valtevik.tokenmarker.LexicalState;

public interface TokenMarker {
  Token markTokens(CharSequence line, int lineIndex);

  LineInfoTokens markTokensSync(CharSequence line, int lineIndex);

  void insertLines(int index, int lines);

  void deleteLines(int index, int lines);

  int getLineCount();

  boolean isNextLineRequested();

  void resetLineCache();

  LineInfoTokens getFirstLevelLineTokens(int lineIndex);

  LineInfoTokens getSecondLevelLineTokens(int lineIndex);

  LexicalState getPrimaryLexicalState(int lineIndex);

  void setPrimaryLexicalState(int lineIndex, LexicalState lexicalState);

  String getName();

  String[] getAllLexerNames();
}
