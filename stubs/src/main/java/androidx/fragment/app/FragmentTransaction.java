/*
 * Stand-in for AndroidX Fragment: hands on to the platform's fragment transaction. Not the real
 * library.
 */
package androidx.fragment.app;

@SuppressWarnings("deprecation")
public class FragmentTransaction {
    /**
     * Wraps a platform transaction; real AndroidX runs fragments through its own manager instead.
     */
    private final android.app.FragmentTransaction platform;

    FragmentTransaction(android.app.FragmentTransaction platform) {
        this.platform = platform;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        platform.add(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        platform.replace(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        platform.remove(fragment);
        return this;
    }

    public int commitAllowingStateLoss() {
        return platform.commitAllowingStateLoss();
    }
}
