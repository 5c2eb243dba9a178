/* Stands in for the support library's FragmentActivity (not served); Glide only checks for it. */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
