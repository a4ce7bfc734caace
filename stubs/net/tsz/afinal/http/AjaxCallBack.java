// Stand-in for afinal's HTTP callback (net.tsz.afinal.http.AjaxCallBack), an old Android library
// that no registry serves: the result and failure hooks its callers use.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
