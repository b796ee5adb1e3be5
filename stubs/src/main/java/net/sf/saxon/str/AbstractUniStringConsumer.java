// Stand-in for the engine's abstract uni string consumer.
package net.sf.saxon.str;

public class AbstractUniStringConsumer {
}
