// Stand-in for the editor's second-level token storage of one line (adds secondary id and lexer name).
package ro.sync.syntaxhighlight.marker;

public class SecondaryLineInfoTokens extends PrimaryLineInfoTokens {
  private byte[] sIds = new byte[0];
  private String[] names = new String[0];

  @Override
  protected void allocate(int n) {
    super.allocate(n);
    sIds = new byte[n];
    names = new String[n];
  }

  @Override
  public TokenInfo getTokenInfo(int n, TokenInfo toFill) {
    TokenInfo ti = super.getTokenInfo(n, toFill);
    ti.sId = sIds[n];
    ti.sTokenMarkerName = names[n];
    return ti;
  }

  @Override
  public void setLineTokens(TokenInfo[] lineTokens) {
    super.setLineTokens(lineTokens);
    for (int i = 0; i < size; i++) {
      sIds[i] = lineTokens[i].sId;
      names[i] = lineTokens[i].sTokenMarkerName;
    }
  }

  @Override
  public void initFromToken(int n, Token start) {
    super.initFromToken(n, start);
    Token t = start;
    for (int i = 0; i < n && t != null; i++, t = t.next) {
      sIds[i] = t.sId;
      names[i] = t.sTokenMarkerName;
    }
  }

  @Override
  public SecondaryLineInfoTokens clone() {
    SecondaryLineInfoTokens c = (SecondaryLineInfoTokens) super.clone();
    c.sIds = sIds.clone();
    c.names = names.clone();
    return c;
  }
}
