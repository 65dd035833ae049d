/*
 * Supplies HttpClient with NTLM schemes whose message handling goes through JCIFSEngine.
 */
package com.talsafen.pts;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {

    @Override
    public AuthScheme newInstance(final HttpParams params) {
        // Each call builds a new scheme and engine, so no state is shared between them.
        return new NTLMScheme(new JCIFSEngine());
    }

}
