// Stand-in for the engine's comment stripper.
package net.sf.saxon.event;

public class CommentStripper {
}
