// Stand-in for the editor's stored token of a line (offset, length, ids).
package ro.sync.syntaxhighlight.marker;

public class TokenInfo {
  public int offset;
  public int length;
  public byte id;
  public byte sId = -1;
  public String sTokenMarkerName;

  public TokenInfo(int offset, int length, byte id) {
    this.offset = offset;
    this.length = length;
    this.id = id;
  }
}
