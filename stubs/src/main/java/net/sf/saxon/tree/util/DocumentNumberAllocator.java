// Stand-in for the engine's allocator of document numbers.
package net.sf.saxon.tree.util;

import java.util.concurrent.atomic.AtomicLong;

public class DocumentNumberAllocator {
    private final AtomicLong nextDocumentNumber = new AtomicLong(0);
    private final AtomicLong nextStreamedDocumentNumber = new AtomicLong(-2);

    public long allocateDocumentNumber() {
        return nextDocumentNumber.getAndIncrement();
    }

    public long allocateStreamedDocumentNumber() {
        return nextStreamedDocumentNumber.getAndDecrement();
    }
}
