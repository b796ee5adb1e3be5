// Stand-in for the engine's abstract uni string consumer.
package net.sf.saxon.str;

public abstract class AbstractUniStringConsumer implements UniStringConsumer {
}
