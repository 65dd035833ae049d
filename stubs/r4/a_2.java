// Stand-in for the VK Android SDK's VKAccessToken (obfuscated as r4.a_2 in the first commit). The
// stand-in login never succeeds, so none is ever made.
package r4;

public abstract class a_2 {

    /** getAccessToken(). */
    public abstract String b();

    /** getEmail(). */
    public abstract String c();

    /** getUserId(). */
    public abstract int e();
}
