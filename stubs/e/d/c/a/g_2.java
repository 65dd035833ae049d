// Stand-in for Huawei HMF tasks' Task (obfuscated as e.d.c.a.g_2 in the first commit): an already
// finished task whose listeners are called on the main looper. a(...) is addOnSuccessListener /
// addOnFailureListener.
package e.d.c.a;

import android.os.Handler;
import android.os.Looper;

public class g_2<TResult> {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TResult mResult;
    private final Exception mException;

    public g_2(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public g_2<TResult> a(final f_2<TResult> listener) {
        if (mException == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(mResult);
                }
            });
        }
        return this;
    }

    public g_2<TResult> a(final e_2 listener) {
        if (mException != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(mException);
                }
            });
        }
        return this;
    }
}
