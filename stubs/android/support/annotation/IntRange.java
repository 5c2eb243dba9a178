/* Stands in for the support library's annotation (not served). */
package android.support.annotation;

public @interface IntRange {
    long from() default Long.MIN_VALUE;

    long to() default Long.MAX_VALUE;
}
