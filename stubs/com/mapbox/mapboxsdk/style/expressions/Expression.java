// Stand-in for the Mapbox Android SDK's style Expression (the SDK renders natively and can't run
// here): a value holder of an operator and its arguments; nothing evaluates it.
package com.mapbox.mapboxsdk.style.expressions;

import java.util.Arrays;

/**
 * toString gives the operator followed by its bracketed arguments, as in get[name], rather than
 * the SDK's JSON-array text, and equals is not overridden.
 */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(String value) {
        return new Expression("literal", value);
    }

    public static Expression literal(Number value) {
        return new Expression("literal", value);
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression has(String key) {
        return new Expression("has", key);
    }

    public static Expression concat(Expression... input) {
        return new Expression("concat", (Object[]) input);
    }

    public static Expression toNumber(Expression... input) {
        return new Expression("to-number", (Object[]) input);
    }

    public static Expression all(Expression... input) {
        return new Expression("all", (Object[]) input);
    }

    public static Expression gte(Expression compareOne, Expression compareTwo) {
        return new Expression(">=", compareOne, compareTwo);
    }

    public static Expression lt(Expression compareOne, Expression compareTwo) {
        return new Expression("<", compareOne, compareTwo);
    }

    @Override
    public String toString() {
        return operator + Arrays.toString(arguments);
    }
}
