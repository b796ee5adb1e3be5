// Stand-in for the editor's first-level token storage of one line (offset, length, id per token).
package ro.sync.syntaxhighlight.marker;

public class PrimaryLineInfoTokens implements LineInfoTokens {
  protected int size;
  protected int[] offsets = new int[0];
  protected int[] lengths = new int[0];
  protected byte[] ids = new byte[0];

  protected void allocate(int n) {
    size = n;
    offsets = new int[n];
    lengths = new int[n];
    ids = new byte[n];
  }

  @Override
  public int getSize() {
    return size;
  }

  @Override
  public TokenInfo getTokenInfo(int n, TokenInfo toFill) {
    TokenInfo ti = toFill == null ? new TokenInfo(0, 0, (byte) 0) : toFill;
    ti.offset = offsets[n];
    ti.length = lengths[n];
    ti.id = ids[n];
    return ti;
  }

  @Override
  public void setLineTokens(TokenInfo[] lineTokens) {
    allocate(lineTokens.length);
    for (int i = 0; i < size; i++) {
      offsets[i] = lineTokens[i].offset;
      lengths[i] = lineTokens[i].length;
      ids[i] = lineTokens[i].id;
    }
  }

  @Override
  public void initFromToken(int n, Token start) {
    allocate(n);
    Token t = start;
    for (int i = 0; i < n && t != null; i++, t = t.next) {
      offsets[i] = t.offsetInLine;
      lengths[i] = t.length;
      ids[i] = t.id;
    }
  }

  @Override
  public PrimaryLineInfoTokens clone() {
    try {
      PrimaryLineInfoTokens c = (PrimaryLineInfoTokens) super.clone();
      c.offsets = offsets.clone();
      c.lengths = lengths.clone();
      c.ids = ids.clone();
      return c;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
