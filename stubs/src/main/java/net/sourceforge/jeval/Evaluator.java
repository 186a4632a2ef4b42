/*
 * Stand-in for the expression evaluator of the engine's modified expression library, written from
 * its callers in the engine. The served library (net.sourceforge.jeval:jeval 0.9.4) takes
 * variables only in the #{name} form and has no operand list or parameter contexts, which the
 * callers rely on, so this evaluator does its own parsing: bare names (with dots, ranges, $ and
 * method calls) are variables, 'text' is a string, and functions are those registered with
 * putFunction.
 */
package net.sourceforge.jeval;

import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses and evaluates expressions such as {@code price * qty}, {@code total > 100 && paid} or
 * {@code dateFormat(due,'dd/MM/yyyy')}. Operators: || && == = != &lt; &gt; &lt;= &gt;= + - * / % !
 * and brackets. Values are numbers (Double), strings, booleans and null.
 */
public class Evaluator {

    /**
     * A variable (operand) named in the last parsed expression.
     */
    public static class LanrarixOperand {
        private final String value;

        public LanrarixOperand(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private final Map<String, Function> functions = new HashMap<String, Function>();
    private VariableResolver variableResolver;
    private List<LanrarixOperand> operands = new ArrayList<LanrarixOperand>();
    private Node parsed;
    private String parsedExpression;

    /**
     * Loads no built-in functions or constants. JEval's no-argument constructor, by contrast,
     * registers its math and string functions and math variables such as PI.
     */
    public Evaluator() {
    }

    public void putFunction(Function function) {
        functions.put(function.getSignature().getFunctionName(), function);
    }

    public void setVariableResolver(VariableResolver variableResolver) {
        this.variableResolver = variableResolver;
    }

    /**
     * Checks the expression: its syntax, that each function exists and gets a fitting number of
     * arguments. The variables it names are then available from {@link #getOperands()}.
     */
    public void parse(String expression) throws EvaluationException {
        if (expression == null || expression.trim().length() == 0) {
            throw new EvaluationException("Expression is empty");
        }
        operands = new ArrayList<LanrarixOperand>();
        Parser p = new Parser(expression);
        parsed = p.parseAll();
        parsedExpression = expression;
    }

    public LanrarixOperand[] getOperands() {
        return operands.toArray(new LanrarixOperand[operands.size()]);
    }

    /**
     * Evaluates the expression and gives the result as text: a number without trailing zeros,
     * "true" or "false", a string, or null.
     */
    public String evaluate(String expression) throws EvaluationException {
        // For 1 + 5 this gives 6 and for a true comparison it gives true, where JEval's evaluate
        // gives numbers in double form such as 6.0 and booleans as 1.0 and 0.0.
        return toText(evaluateValue(expression));
    }

    /**
     * Evaluates the expression and gives the result as a value (Double, String, Boolean or null).
     */
    public Object evaluateValue(String expression) throws EvaluationException {
        if (parsed == null || !expression.equals(parsedExpression)) {
            parse(expression);
        }
        return parsed.eval(this, null);
    }

    // ----------------------------------------------------------------------------- values

    /**
     * The text form of a value.
     */
    public static String toText(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Double) {
            double d = (Double) v;
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return String.valueOf(d);
            }
            return new BigDecimal(String.valueOf(d)).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Double) {
            return (Double) v != 0;
        }
        String s = v.toString().trim();
        return !(s.length() == 0 || "false".equalsIgnoreCase(s) || "0".equals(s));
    }

    /**
     * The number a value stands for, or null.
     */
    public static Double toNumber(Object v) {
        if (v instanceof Double) {
            return (Double) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
                return Double.valueOf(s);
            }
        }
        return null;
    }

    /**
     * Turns a resolved variable's text into a value.
     */
    static Object fromResolved(String text) {
        if (text == null) {
            return null;
        }
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if ("true".equals(text)) {
            return Boolean.TRUE;
        }
        if ("false".equals(text)) {
            return Boolean.FALSE;
        }
        Double d = toNumber(text);
        return d != null ? (Object) d : text;
    }

    private boolean sampling() {
        return variableResolver != null && variableResolver.isSampleDataResolver();
    }

    // ----------------------------------------------------------------------------- tree

    private abstract static class Node {
        String text;

        abstract Object eval(Evaluator ev, ParameterContext ctx) throws EvaluationException;
    }

    private static class Literal extends Node {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        Object eval(Evaluator ev, ParameterContext ctx) {
            return value;
        }
    }

    private static class Variable extends Node {
        final String name;

        Variable(String name) {
            this.name = name;
        }

        Object eval(Evaluator ev, ParameterContext ctx) throws EvaluationException {
            if (ev.variableResolver == null) {
                throw new EvaluationException("No variable resolver for \"" + name + "\"");
            }
            try {
                return fromResolved(ev.variableResolver.resolveVariable(name, ctx));
            } catch (FunctionException e) {
                throw new EvaluationException(e.getMessage(), e);
            }
        }
    }

    private static class Call extends Node {
        final Function function;
        final Node[] args;
        final String[] argTexts;

        Call(Function function, Node[] args, String[] argTexts) {
            this.function = function;
            this.args = args;
            this.argTexts = argTexts;
        }

        Object eval(Evaluator ev, ParameterContext ctx) throws EvaluationException {
            FunctionSignature sig = function.getSignature();
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                ParameterContext argCtx = args[i] instanceof Variable ? new ParameterContext(sig.getParameter(i), sig, argTexts) : null;
                values[i] = args[i].eval(ev, argCtx);
            }
            try {
                return function.execute(ev, values);
            } catch (FunctionException e) {
                if (ev.sampling()) {
                    return null;
                }
                throw new EvaluationException("Function " + sig.getFunctionName() + ": " + e.getMessage(), e);
            } catch (RuntimeException e) {
                if (ev.sampling()) {
                    return null;
                }
                throw new EvaluationException("Function " + sig.getFunctionName() + " failed: " + e, e);
            }
        }
    }

    private static class Unary extends Node {
        final String op;
        final Node operand;

        Unary(String op, Node operand) {
            this.op = op;
            this.operand = operand;
        }

        Object eval(Evaluator ev, ParameterContext ctx) throws EvaluationException {
            Object v = operand.eval(ev, null);
            if ("!".equals(op)) {
                return !toBoolean(v);
            }
            Double d = toNumber(v);
            if (d == null) {
                if (ev.sampling()) {
                    return null;
                }
                throw new EvaluationException("Operator " + op + " needs a number, not \"" + toText(v) + "\"");
            }
            return "-".equals(op) ? -d : d;
        }
    }

    private static class Binary extends Node {
        final String op;
        final Node left;
        final Node right;

        Binary(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        Object eval(Evaluator ev, ParameterContext ctx) throws EvaluationException {
            Object a = left.eval(ev, null);
            if ("&&".equals(op)) {
                boolean first = toBoolean(a);
                if (!first && !ev.sampling()) {
                    return Boolean.FALSE;
                }
                return first & toBoolean(right.eval(ev, null));
            }
            if ("||".equals(op)) {
                boolean first = toBoolean(a);
                if (first && !ev.sampling()) {
                    return Boolean.TRUE;
                }
                return first | toBoolean(right.eval(ev, null));
            }
            Object b = right.eval(ev, null);
            Double na = toNumber(a);
            Double nb = toNumber(b);
            if ("==".equals(op) || "=".equals(op)) {
                return equal(a, b, na, nb);
            }
            if ("!=".equals(op)) {
                return !equal(a, b, na, nb);
            }
            if ("<".equals(op) || ">".equals(op) || "<=".equals(op) || ">=".equals(op)) {
                if (a == null || b == null) {
                    return Boolean.FALSE;
                }
                int c = na != null && nb != null ? Double.compare(na, nb) : toText(a).compareTo(toText(b));
                return "<".equals(op) ? c < 0 : ">".equals(op) ? c > 0 : "<=".equals(op) ? c <= 0 : c >= 0;
            }
            if ("+".equals(op) && (na == null || nb == null)) {
                // not two numbers: join as text
                return (a == null ? "" : toText(a)) + (b == null ? "" : toText(b));
            }
            if (na == null || nb == null) {
                if (ev.sampling()) {
                    return null;
                }
                throw new EvaluationException("Operator " + op + " needs numbers, not \"" + toText(a) + "\" and \"" + toText(b) + "\"");
            }
            switch (op.charAt(0)) {
                case '+':
                    return na + nb;
                case '-':
                    return na - nb;
                case '*':
                    return na * nb;
                case '/':
                    if (nb == 0) {
                        if (ev.sampling()) {
                            return null;
                        }
                        throw new EvaluationException("Division by zero");
                    }
                    return na / nb;
                default:
                    return na % nb;
            }
        }

        private static boolean equal(Object a, Object b, Double na, Double nb) {
            if (a == null || b == null) {
                return a == b;
            }
            if (na != null && nb != null) {
                return na.doubleValue() == nb.doubleValue();
            }
            if (a instanceof Boolean || b instanceof Boolean) {
                return toBoolean(a) == toBoolean(b) && (a instanceof Boolean && b instanceof Boolean
                        || "true".equalsIgnoreCase(toText(a)) || "true".equalsIgnoreCase(toText(b))
                        || "false".equalsIgnoreCase(toText(a)) || "false".equalsIgnoreCase(toText(b)));
            }
            return toText(a).equals(toText(b));
        }
    }

    // ----------------------------------------------------------------------------- parser

    private class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        Node parseAll() throws EvaluationException {
            Node n = parseOr();
            skipSpace();
            if (pos < s.length()) {
                throw error("Unexpected \"" + s.substring(pos) + "\"");
            }
            return n;
        }

        private EvaluationException error(String msg) {
            return new EvaluationException(msg + " in expression \"" + s + "\"");
        }

        private void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private boolean take(String op) {
            skipSpace();
            if (s.startsWith(op, pos)) {
                // do not take the first half of a longer operator
                if (("=".equals(op) && s.startsWith("==", pos)) || (("<".equals(op) || ">".equals(op) || "!".equals(op)) && s.startsWith(op + "=", pos))) {
                    return false;
                }
                pos += op.length();
                return true;
            }
            return false;
        }

        private Node parseOr() throws EvaluationException {
            Node n = parseAnd();
            while (take("||")) {
                n = new Binary("||", n, parseAnd());
            }
            return n;
        }

        private Node parseAnd() throws EvaluationException {
            Node n = parseEquality();
            while (take("&&")) {
                n = new Binary("&&", n, parseEquality());
            }
            return n;
        }

        private Node parseEquality() throws EvaluationException {
            Node n = parseRelational();
            while (true) {
                if (take("==")) {
                    n = new Binary("==", n, parseRelational());
                } else if (take("!=")) {
                    n = new Binary("!=", n, parseRelational());
                } else if (take("=")) {
                    n = new Binary("=", n, parseRelational());
                } else {
                    return n;
                }
            }
        }

        private Node parseRelational() throws EvaluationException {
            Node n = parseAdditive();
            while (true) {
                if (take("<=")) {
                    n = new Binary("<=", n, parseAdditive());
                } else if (take(">=")) {
                    n = new Binary(">=", n, parseAdditive());
                } else if (take("<")) {
                    n = new Binary("<", n, parseAdditive());
                } else if (take(">")) {
                    n = new Binary(">", n, parseAdditive());
                } else {
                    return n;
                }
            }
        }

        private Node parseAdditive() throws EvaluationException {
            Node n = parseMultiplicative();
            while (true) {
                if (take("+")) {
                    n = new Binary("+", n, parseMultiplicative());
                } else if (take("-")) {
                    n = new Binary("-", n, parseMultiplicative());
                } else {
                    return n;
                }
            }
        }

        private Node parseMultiplicative() throws EvaluationException {
            Node n = parseUnary();
            while (true) {
                if (take("*")) {
                    n = new Binary("*", n, parseUnary());
                } else if (take("/")) {
                    n = new Binary("/", n, parseUnary());
                } else if (take("%")) {
                    n = new Binary("%", n, parseUnary());
                } else {
                    return n;
                }
            }
        }

        private Node parseUnary() throws EvaluationException {
            if (take("!")) {
                return new Unary("!", parseUnary());
            }
            if (take("-")) {
                return new Unary("-", parseUnary());
            }
            if (take("+")) {
                return new Unary("+", parseUnary());
            }
            return parsePrimary();
        }

        private Node parsePrimary() throws EvaluationException {
            skipSpace();
            if (pos >= s.length()) {
                throw error("Unexpected end");
            }
            int start = pos;
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Node n = parseOr();
                if (!take(")")) {
                    throw error("Missing ')'");
                }
                return n;
            }
            if (c == '\'' || c == '"') {
                int close = s.indexOf(c, pos + 1);
                if (close == -1) {
                    throw error("Unclosed string");
                }
                pos = close + 1;
                return text(new Literal(s.substring(start + 1, close)), start);
            }
            if (Character.isDigit(c) || (c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))) {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                    int save = pos;
                    pos++;
                    if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                        pos++;
                    }
                    if (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                        while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                            pos++;
                        }
                    } else {
                        pos = save;
                    }
                }
                String num = s.substring(start, pos);
                try {
                    return text(new Literal(Double.valueOf(num)), start);
                } catch (NumberFormatException e) {
                    throw error("Invalid number \"" + num + "\"");
                }
            }
            if (c == '#') {
                pos++;
                while (pos < s.length() && Character.isLetterOrDigit(s.charAt(pos))) {
                    pos++;
                }
                return text(new Literal(s.substring(start, pos)), start);
            }
            if (Character.isLetter(c) || c == '_' || c == '$' || c == '[') {
                String name = readName();
                skipSpace();
                boolean plain = name.matches("[A-Za-z_][A-Za-z0-9_]*");
                if (plain && pos < s.length() && s.charAt(pos) == '(') {
                    return text(parseCall(name), start);
                }
                if ("true".equals(name)) {
                    return text(new Literal(Boolean.TRUE), start);
                }
                if ("false".equals(name)) {
                    return text(new Literal(Boolean.FALSE), start);
                }
                if ("null".equals(name)) {
                    return text(new Literal(null), start);
                }
                operands.add(new LanrarixOperand(name));
                return text(new Variable(name), start);
            }
            throw error("Unexpected \"" + c + "\"");
        }

        private Node text(Node n, int start) {
            n.text = s.substring(start, pos).trim();
            return n;
        }

        /**
         * A variable name: letters, digits, '_', '.', '$', '?', '-' inside brackets, ranges in
         * [...] and, after a dot, method calls with their brackets.
         */
        private String readName() throws EvaluationException {
            int start = pos;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '?') {
                    pos++;
                } else if (c == '[') {
                    int close = s.indexOf(']', pos);
                    if (close == -1) {
                        throw error("Missing ']'");
                    }
                    pos = close + 1;
                } else if (c == '(' && s.substring(start, pos).indexOf('.') != -1) {
                    int depth = 0;
                    while (pos < s.length()) {
                        char d = s.charAt(pos);
                        if (d == '\'') {
                            int close = s.indexOf('\'', pos + 1);
                            pos = close == -1 ? s.length() : close;
                        } else if (d == '(') {
                            depth++;
                        } else if (d == ')') {
                            depth--;
                            if (depth == 0) {
                                pos++;
                                break;
                            }
                        }
                        pos++;
                    }
                    if (depth != 0) {
                        throw error("Missing ')'");
                    }
                } else {
                    break;
                }
            }
            return s.substring(start, pos);
        }

        private Node parseCall(String name) throws EvaluationException {
            Function f = functions.get(name);
            if (f == null) {
                throw error("Invalid function name \"" + name + "\"");
            }
            pos++; // (
            List<Node> args = new ArrayList<Node>();
            List<String> texts = new ArrayList<String>();
            skipSpace();
            if (!take(")")) {
                while (true) {
                    Node arg = parseOr();
                    args.add(arg);
                    if (!texts.isEmpty()) {
                        texts.add(",");
                    }
                    texts.add(arg.text);
                    if (take(",")) {
                        continue;
                    }
                    if (take(")")) {
                        break;
                    }
                    throw error("Missing ')' after arguments of " + name);
                }
            }
            FunctionSignature sig = f.getSignature();
            if (args.size() < sig.getRequiredCount() || args.size() > sig.getParameters().length) {
                throw error("Function " + name + " takes " + (sig.getRequiredCount() == sig.getParameters().length ? String.valueOf(sig.getRequiredCount())
                        : sig.getRequiredCount() + " to " + sig.getParameters().length) + " arguments, not " + args.size());
            }
            return new Call(f, args.toArray(new Node[args.size()]), texts.toArray(new String[texts.size()]));
        }
    }
}
