package com.azure.android.maps.control.data;

import com.azure.android.maps.control.options.Expression;

/**
 * Object specifying a custom property for clusters.
 */
public class ClusterProperty {
    /**
     * Fields are public and mutable; the constructor keeps the given references without checking
     * for null.
     */
    public String propertyName;
    public Expression operatorExpr;
    public Expression mapExpr;

    /**
     * Object specifying a custom property for clusters.
     *
     * @param propertyName The name of the property.
     * @param operatorExpr The operator expression.
     * @param mapExpr The map expression.
     */
    public ClusterProperty(String propertyName, Expression operatorExpr, Expression mapExpr) {
        this.propertyName = propertyName;
        this.operatorExpr = operatorExpr;
        this.mapExpr = mapExpr;
    }
}
