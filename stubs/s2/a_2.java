// Stand-in for the Play Licensing library's AESObfuscator (obfuscated as s2.a_2 in the first
// commit): only the constructor the code calls.
package s2;

public class a_2 {

    public a_2(byte[] salt, String applicationId, String deviceId) {
    }
}
