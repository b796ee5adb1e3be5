// Stand-in for the engine's receiver option.
package net.sf.saxon.event;

/**
 * Defines only a few of Saxon's option flags.
 */
public class ReceiverOption {

    public static final int NONE = 0;
    public static final int DISABLE_ESCAPING = 1;
    public static final int WHOLE_DOCUMENT = 1 << 13;

    public static boolean contains(int options, int option) {
        return (options & option) == option;
    }
}
