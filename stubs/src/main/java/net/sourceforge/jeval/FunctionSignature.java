/*
 * Stand-in for the expression library's function signature (written from its callers in the
 * engine).
 */
package net.sourceforge.jeval;

/**
 * A function's name, parameters and result type. A function with a last parameter of type ANY
 * that is not required takes any number of further arguments.
 */
public class FunctionSignature {

    private final String functionName;
    private final ParameterSignature[] parameters;
    private final ParameterDataType returnType;

    public FunctionSignature(String functionName, ParameterSignature[] parameters, ParameterDataType returnType) {
        this.functionName = functionName;
        this.parameters = parameters == null ? new ParameterSignature[0] : parameters;
        this.returnType = returnType;
    }

    public String getFunctionName() {
        return functionName;
    }

    public ParameterSignature[] getParameters() {
        return parameters;
    }

    /**
     * The signature of the parameter at the given position, or null.
     */
    public ParameterSignature getParameter(int idx) {
        if (idx < parameters.length) {
            return parameters[idx];
        }
        return isVariadic() ? parameters[parameters.length - 1] : null;
    }

    public int getRequiredCount() {
        int n = 0;
        for (ParameterSignature p : parameters) {
            if (p.isRequired()) {
                n++;
            }
        }
        return n;
    }

    public boolean isVariadic() {
        return parameters.length > 0 && parameters[parameters.length - 1].getDataType() == ParameterDataType.ANY
                && !parameters[parameters.length - 1].isRequired();
    }
}
