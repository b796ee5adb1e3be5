// Stand-in for the engine's schema component.
package net.sf.saxon.type;

public interface SchemaComponent {

    default SchemaValidationStatus getValidationStatus() {
        return SchemaValidationStatus.VALIDATED;
    }

    default int getRedefinitionLevel() {
        return 0;
    }

    default net.sf.saxon.om.FunctionItem getComponentAsFunction() {
        throw new UnsupportedOperationException("SchemaComponent.getComponentAsFunction");
    }
}
