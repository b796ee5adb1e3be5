// Stand-in for the engine's where populated outputter.
package net.sf.saxon.event;

public class WherePopulatedOutputter extends ProxyOutputter {

    public WherePopulatedOutputter(Outputter next) {
        super(next);
    }
}
