// Stand-in for the editor's base class of the token id sets.
package ro.sync.syntaxhighlight.marker;

public class Tokens {
  protected Tokens() {
  }
}
