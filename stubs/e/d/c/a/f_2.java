// Stand-in for Huawei HMF tasks' OnSuccessListener (obfuscated as e.d.c.a.f_2 in the first commit).
package e.d.c.a;

public interface f_2<TResult> {

    void onSuccess(TResult result);
}
