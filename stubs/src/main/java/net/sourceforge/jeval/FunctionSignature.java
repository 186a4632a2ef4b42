/*
 * Stand-in for the expression library's function signature (written from its callers in the
 * engine).
 */
package net.sourceforge.jeval;

/**
 * A function's name, parameters and result type.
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
