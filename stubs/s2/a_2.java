// Stand-in for the Play Licensing library's AESObfuscator (obfuscated as s2.a_2 in the first
// commit): the constructor and the two calls PMTLicensePolicy makes. Values are bound to the
// application, the device and the key they were stored under, as the real one binds them; this
// stand-in only encodes them (Base64), it does not encrypt.
package s2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class a_2 {
    private final String binding;

    public a_2(byte[] salt, String applicationId, String deviceId) {
        binding = applicationId + "|" + deviceId + "|";
    }

    public String obfuscate(String original, String key) {
        return Base64.encodeToString((binding + key + "|" + original).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Throws IllegalArgumentException for a value stored for another application, device or key. */
    public String unobfuscate(String obfuscated, String key) {
        String plain = new String(Base64.decode(obfuscated, Base64.NO_WRAP), StandardCharsets.UTF_8);
        String prefix = binding + key + "|";
        if (!plain.startsWith(prefix))
            throw new IllegalArgumentException("Header not found (invalid data or key)");
        return plain.substring(prefix.length());
    }
}
