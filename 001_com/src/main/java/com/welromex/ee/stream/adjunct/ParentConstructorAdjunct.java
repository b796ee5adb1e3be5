package com.welromex.ee.stream.adjunct;

/**
 * A streaming adjunct that corresponds to a streamable expression that constructs a node having
 * streamed content.
 * <p>This is an abstract class. It has no extra functionality over the superclass,
 * but exists merely as a marker - applied to objects whose idea of a pattern is to select
 * the parent node of the selected nodes.</p>
 */


public abstract class ParentConstructorAdjunct extends StreamingAdjunct {

}
