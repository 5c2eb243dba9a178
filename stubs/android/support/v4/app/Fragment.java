/* Stands in for the support library's Fragment (not served); Glide only needs it to exist. */
package android.support.v4.app;

public class Fragment {
}
