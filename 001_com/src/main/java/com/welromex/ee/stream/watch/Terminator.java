package com.welromex.ee.stream.watch;

import net.sf.saxon.trans.QuitParsingException;

/**
 * A Terminator is handed to the feeds and watches of a streamed evaluation when they are opened.
 * A feed that has all the input it needs calls {@link #terminate()}, which abandons the parse of the
 * streamed document by throwing a {@link QuitParsingException}; the watch manager then closes the
 * pending watches before the exception reaches the code that started the parse.
 */
public class Terminator {

    /**
     * The class holds no state, so one instance can be handed to any number of watches.
     */
    private static final Terminator THE_INSTANCE = new Terminator();

    /**
     * Get the shared terminator, used when a watch is opened on behalf of the watch manager
     *
     * @return the shared instance
     */
    public static Terminator getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Stop reading the streamed input
     *
     * @throws QuitParsingException always, to end the parse
     */
    public void terminate() throws QuitParsingException {
        // This never returns normally, so code after a call to terminate is not reached.
        throw new QuitParsingException("Streamed processing terminated early: no further input is needed");
    }
}
