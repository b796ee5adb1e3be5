// Stand-in for the editor's per-line token storage.
package ro.sync.syntaxhighlight.marker;

public interface LineInfoTokens extends Cloneable {
  int getSize();

  TokenInfo getTokenInfo(int n, TokenInfo toFill);

  void setLineTokens(TokenInfo[] lineTokens);

  void initFromToken(int n, Token start);

  LineInfoTokens clone();
}
