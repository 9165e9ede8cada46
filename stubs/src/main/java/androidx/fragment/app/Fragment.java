/*
 * Stand-in for AndroidX Fragment: a small replacement on the platform's android.app fragments.
 * Not the real library.
 */
package androidx.fragment.app;

@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {
}
