// Stand-in for the engine's list of function annotations.
package net.sf.saxon.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnnotationList implements Iterable<Annotation> {
    public static final AnnotationList EMPTY = new AnnotationList(new ArrayList<>());
    private final List<Annotation> list;

    public static AnnotationList singleton(Annotation annotation) {
        List<Annotation> list = new ArrayList<>(1);
        list.add(annotation);
        return new AnnotationList(list);
    }

    public AnnotationList(List<Annotation> list) {
        this.list = list;
    }

    @Override
    public Iterator<Annotation> iterator() {
        return list.iterator();
    }
}
