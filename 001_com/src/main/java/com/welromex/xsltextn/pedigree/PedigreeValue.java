package com.welromex.xsltextn.pedigree;

/**
 * A map or array that knows its pedigree; a root has a pedigree without container.
 */
public interface PedigreeValue {

    /**
     * Following getContainer from any value ends at a root, whose container is null.
     */
    Pedigree getPedigree();
}
