/*
 * Stand-in for the expression library's parameter types (written from their callers in the
 * engine).
 */
package net.sourceforge.jeval;

/**
 * What kind of value a function parameter takes.
 */
public enum ParameterDataType {
    NUMBER, NUMBER_FORMAT, DATE, DATE_FORMAT_INPUT, DATE_FORMAT_OUTPUT, LOCALE, BOOLEAN, CHAR, AND_FORMAT, DATE_UNITS, ORDINAL_FORM, CHARACTER_CODE, STRING
}
