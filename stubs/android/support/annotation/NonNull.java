/* Stands in for the support library's annotation (not served). */
package android.support.annotation;

public @interface NonNull {
}
