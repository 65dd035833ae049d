// Stand-in for Google UMP's ConsentRequestParameters (obfuscated as r2.d_2 in the first commit).
package r2;

public class d_2 {

    /** ConsentRequestParameters.Builder. */
    public static class a_2 {

        /** setTagForUnderAgeOfConsent(boolean). */
        public a_2 b(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        /** build(). */
        public d_2 a() {
            return new d_2();
        }
    }
}
