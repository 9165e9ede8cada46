/* Stand-in for Google Play services Tasks (with the ML Kit stand-in): not the real library. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
