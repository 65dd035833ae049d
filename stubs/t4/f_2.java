// Stand-in for the VK Android SDK's VKAuthException (obfuscated as t4.f_2 in the first commit).
package t4;

public class f_2 extends Exception {

    public f_2(String message) {
        super(message);
    }
}
