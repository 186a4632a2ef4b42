/*
 * Stand-in for the expression library's parameter signature (written from its callers in the
 * engine).
 */
package net.sourceforge.jeval;

/**
 * One parameter of a function: its type and whether it must be given.
 */
public class ParameterSignature {

    private final ParameterDataType dataType;
    private final boolean required;

    public ParameterSignature(ParameterDataType dataType, boolean required) {
        this.dataType = dataType;
        this.required = required;
    }

    public ParameterDataType getDataType() {
        return dataType;
    }

    public boolean isRequired() {
        return required;
    }
}
