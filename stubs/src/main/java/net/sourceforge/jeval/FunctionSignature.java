/*
 * Stand-in for the expression library's function signature (written from its callers in the
 * engine).
 */
package net.sourceforge.jeval;

/**
 * A function's name and parameters (the result type that callers give is not kept).
 */
public class FunctionSignature {

    private final String functionName;
    private final ParameterSignature[] parameters;

    public FunctionSignature(String functionName, ParameterSignature[] parameters, ParameterDataType returnType) {
        this.functionName = functionName;
        this.parameters = parameters == null ? new ParameterSignature[0] : parameters;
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
        return null;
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
}
