/*
 * Builds Mapbox style expressions through static factories, each of which wraps the Mapbox result
 * in this class. Factories that combine expressions first unwrap their Expression arguments into
 * Mapbox's own type, so callers never handle the Mapbox type directly. toString exposes the
 * wrapped expression's JSON form.
 */
package com.azure.android.maps.control.options;

/**
 * A data-driven style expression. It wraps the Mapbox expression, and toString gives its JSON
 * array form, for example ["==", ["geometry-type"], "Point"], which Mapbox's Expression.raw
 * parses back.
 */
public class Expression {
    /**
     * The wrapped Mapbox expression; it is private, so expressions can only be combined through
     * the factories below.
     */
    private final com.mapbox.mapboxsdk.style.expressions.Expression expression;

    private Expression(com.mapbox.mapboxsdk.style.expressions.Expression expression) {
        this.expression = expression;
    }

    /**
     * Converts the wrappers to Mapbox expressions in the same order, one per element; an empty
     * array gives an empty array, and a null element throws NullPointerException.
     */
    private static com.mapbox.mapboxsdk.style.expressions.Expression[] unwrap(Expression... expressions) {
        com.mapbox.mapboxsdk.style.expressions.Expression[] result =
                new com.mapbox.mapboxsdk.style.expressions.Expression[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            result[i] = expressions[i].expression;
        }
        return result;
    }

    public static Expression get(String key) {
        return new Expression(com.mapbox.mapboxsdk.style.expressions.Expression.get(key));
    }

    public static Expression geometryType() {
        return new Expression(com.mapbox.mapboxsdk.style.expressions.Expression.geometryType());
    }

    /**
     * Compares an expression with a plain string; for example, eq(geometryType(), "Point") gives
     * the JSON form shown in the class comment.
     */
    public static Expression eq(Expression compareOne, String compareTwo) {
        return new Expression(com.mapbox.mapboxsdk.style.expressions.Expression.eq(compareOne.expression, compareTwo));
    }

    public static Expression neq(Expression compareOne, String compareTwo) {
        return new Expression(com.mapbox.mapboxsdk.style.expressions.Expression.neq(compareOne.expression, compareTwo));
    }

    public static Expression literal(int value) {
        // The cast to Number selects Mapbox's numeric literal for the boxed int.
        return new Expression(com.mapbox.mapboxsdk.style.expressions.Expression.literal((Number) value));
    }

    public static Expression literal(String value) {
        return new Expression(com.mapbox.mapboxsdk.style.expressions.Expression.literal(value));
    }

    /**
     * An array literal of the given literals, for example ["literal", [1, 2]].
     */
    public static Expression literal(Expression[] values) {
        // The cast passes the unwrapped array as one Object[] argument, so the values become a
        // single array literal.
        return new Expression(com.mapbox.mapboxsdk.style.expressions.Expression.literal((Object[]) unwrap(values)));
    }

    /**
     * The arguments go to Mapbox's match in the order given: the input, then label and output
     * pairs, then the fallback output.
     */
    public static Expression match(Expression... input) {
        return new Expression(com.mapbox.mapboxsdk.style.expressions.Expression.match(unwrap(input)));
    }

    /**
     * Evaluates to the first argument that is not null, following the style specification's
     * coalesce.
     */
    public static Expression coalesce(Expression... input) {
        return new Expression(com.mapbox.mapboxsdk.style.expressions.Expression.coalesce(unwrap(input)));
    }

    public static Expression concat(Expression... input) {
        return new Expression(com.mapbox.mapboxsdk.style.expressions.Expression.concat(unwrap(input)));
    }

    /**
     * True when at least one argument is true; all below needs every argument to be true.
     */
    public static Expression any(Expression... input) {
        return new Expression(com.mapbox.mapboxsdk.style.expressions.Expression.any(unwrap(input)));
    }

    public static Expression all(Expression... input) {
        return new Expression(com.mapbox.mapboxsdk.style.expressions.Expression.all(unwrap(input)));
    }

    /**
     * True when needle occurs in haystack, for example a property value inside an array built with
     * literal(Expression[]).
     */
    public static Expression in(Expression needle, Expression haystack) {
        return new Expression(com.mapbox.mapboxsdk.style.expressions.Expression.in(needle.expression, haystack.expression));
    }

    @Override
    public String toString() {
        // Delegates to the Mapbox expression, whose string form is the JSON array.
        return expression.toString();
    }
}
