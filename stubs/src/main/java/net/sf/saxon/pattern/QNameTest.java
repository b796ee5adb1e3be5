// Stand-in for the engine's test applied to a QName (name tests of catch clauses).
package net.sf.saxon.pattern;

import net.sf.saxon.om.StructuredQName;

public interface QNameTest {

    boolean matches(StructuredQName qname);
}
