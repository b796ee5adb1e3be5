// Stand-in for the editor's token: one node of a line's linked token list.
package ro.sync.syntaxhighlight.marker;

public class Token {
  public int offsetInLine;
  public int length;
  public byte id;
  public byte sId = -1;
  public String sTokenMarkerName;
  public Token next;

  public Token(int offsetInLine, int length, byte id) {
    this.offsetInLine = offsetInLine;
    this.length = length;
    this.id = id;
  }

  public Token(int offsetInLine, int length, byte id, byte sId, String sTokenMarkerName) {
    this(offsetInLine, length, id);
    this.sId = sId;
    this.sTokenMarkerName = sTokenMarkerName;
  }
}
