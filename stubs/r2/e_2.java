// Stand-in for Google UMP's FormError (obfuscated as r2.e_2 in the first commit).
package r2;

public class e_2 {

    private final int mErrorCode;
    private final String mMessage;

    public e_2(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    /** getErrorCode(). */
    public int a() {
        return mErrorCode;
    }

    /** getMessage(). */
    public String b() {
        return mMessage;
    }
}
