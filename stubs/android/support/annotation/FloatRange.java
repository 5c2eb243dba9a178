/* Stands in for the support library's annotation (not served). */
package android.support.annotation;

/**
 * Lacks the support library's fromInclusive and toInclusive.
 */
public @interface FloatRange {
    double from() default Double.NEGATIVE_INFINITY;

    double to() default Double.POSITIVE_INFINITY;
}
