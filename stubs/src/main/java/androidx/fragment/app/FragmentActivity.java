/*
 * Stand-in for AndroidX Fragment: an Activity whose fragment manager hands on to the platform's
 * one. Not the real library.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    @SuppressWarnings("deprecation")
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
