// Stand-in for the Play Licensing library's LicenseCheckerCallback (obfuscated as s2.c_2 in the
// first commit), in the modified form the code implements: codes 256 LICENSED, 291 RETRY,
// 561 NOT_LICENSED.
package s2;

public interface c_2 {

    void licenseValid(int reason);

    void licenseInvalid(int reason, String log);

    void applicationError(int errorCode);
}
