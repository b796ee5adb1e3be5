/*
 * A Tokens subtype for plain text that adds no ids of its own.
 */
package com.valtevik.tokenmarker.text;

import ro.sync.syntaxhighlight.marker.Tokens;

public class TextTokens extends Tokens {
}
