// Stand-in for Google Play services' task listener (host service, not rebuilt).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
