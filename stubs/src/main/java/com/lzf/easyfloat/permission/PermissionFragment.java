/*
 * Stand-in for the EasyFloat floating-window library: a small working replacement that makes
 * real overlay windows through WindowManager. Not the real library.
 */
package com.lzf.easyfloat.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * A fragment with no view that opens the system's overlay-permission screen for this package and
 * runs onReturn when the user comes back from it.
 */
public final class PermissionFragment extends Fragment {
    private static final int REQUEST_OVERLAY = 0x0F10;
    private Runnable onReturn;

    public static void request(Activity activity, Runnable onReturn) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.onReturn = onReturn;
        activity.getFragmentManager().beginTransaction().add(fragment, "easyfloat-permission").commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept through a configuration change while the settings screen is open.
        setRetainInstance(true);
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getActivity().getPackageName())), REQUEST_OVERLAY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_OVERLAY) return;
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        onReturn.run();
    }
}
