/*
 * Stand-in for the expression library's parameter context (written from its callers in the
 * engine).
 */
package net.sourceforge.jeval;

/**
 * Where a variable is used: the parameter it is passed to, the function's signature and the
 * function's argument texts. The arguments are listed with the separating commas, so the n-th
 * argument is at index 2n.
 */
public class ParameterContext {

    private final ParameterSignature paramSignature;
    private final FunctionSignature functionSignature;
    private final String[] arguments;

    public ParameterContext(ParameterSignature paramSignature, FunctionSignature functionSignature, String[] arguments) {
        this.paramSignature = paramSignature;
        this.functionSignature = functionSignature;
        this.arguments = arguments;
    }

    public ParameterSignature getParamSignature() {
        return paramSignature;
    }

    public FunctionSignature getFunctionSignature() {
        return functionSignature;
    }

    public String[] getArguments() {
        return arguments;
    }
}
