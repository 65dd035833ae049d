// Stand-in for Huawei HMF tasks' OnFailureListener (obfuscated as e.d.c.a.e_2 in the first commit).
package e.d.c.a;

public interface e_2 {

    void onFailure(Exception e);
}
