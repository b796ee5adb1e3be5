/*
 * Pushes a document nested twenty-five elements deep through a Projector and checks that no
 * exception is thrown. The Projector gets an empty path map root and forwards to a Sink that
 * discards its output, so the test passes just by finishing the balanced start and end calls.
 */
package com.welromex.ee.stream;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Untyped;

import org.junit.jupiter.api.Test;

class ProjectorTest {

    private final Configuration config = new Configuration();

    @Test
    void documentNestedDeeperThanTwentyLevelsIsProjected() throws XPathException {
        Projector projector = new Projector(new PathMap.PathMapRoot(null), new Sink(config.makePipelineConfiguration()));
        projector.startDocument(0);
        // Twenty-five levels is more than the twenty named in the test. Each startElement here is
        // matched by one endElement in the next loop.
        for (int i = 0; i < 25; i++) {
            projector.startElement(new NoNamespaceName("e"), Untyped.getInstance(), EmptyAttributeMap.getInstance(),
                    NamespaceMap.emptyMap(), Loc.NONE, 0);
        }
        for (int i = 0; i < 25; i++) {
            projector.endElement();
        }
        projector.endDocument();
    }
}
