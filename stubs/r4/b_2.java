// Stand-in for the VK Android SDK's VKAuthCallback (obfuscated as r4.b_2 in the first commit).
package r4;

public interface b_2 {

    void onLogin(a_2 token);

    void onLoginFailed(t4.f_2 authException);
}
