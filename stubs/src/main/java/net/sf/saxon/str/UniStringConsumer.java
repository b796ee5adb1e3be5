// Stand-in for the engine's uni string consumer.
package net.sf.saxon.str;

public class UniStringConsumer {
}
