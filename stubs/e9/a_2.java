// Stand-in for an outside SDK's initialiser that the first commit calls, obfuscated, as
// e9.a_2.a(context) in AccountActivityBase.onCreate; the library is not named in the code.
// Initialising does nothing here.
package e9;

import android.content.Context;

public class a_2 {

    public static void a(Context context) {
    }
}
