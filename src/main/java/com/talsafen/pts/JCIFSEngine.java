package com.talsafen.pts;

import a8.a_2;

import java.io.IOException;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

import y7.b_2;
import y7.c_2;
import y7.d_2;

/**
 * NTLM authentication engine based on JCIFS.
 */
public final class JCIFSEngine implements NTLMEngine {

    /**
     * The same flags are sent in every type 1 message, whatever the domain or workstation.
     */
    private static final int TYPE_1_FLAGS = -1610055676;

    /**
     * Return String representing the generated Type1 message to send to the
     * server.
     */
    public String generateType1Msg(final String domain, final String workstation) {
        final b_2 type1Message = new b_2(
                TYPE_1_FLAGS, domain, workstation);
        return a_2.b(type1Message.p());
    }

    /**
     * Return String representing the generated Type3 message to send to the
     * server.
     */
    public String generateType3Msg(final String username, final String password,
                                   final String domain, final String workstation, final String challenge)
            throws NTLMEngineException {
        c_2 type2Message;
        try {
            // A challenge that fails to decode or parse is rethrown as NTLMEngineException, so
            // callers see an NTLM failure.
            type2Message = new c_2(a_2.a(challenge));
        } catch (final IOException exc) {
            throw new NTLMEngineException("Invalid NTLM type 2 message", exc);
        }
        final int type2Flags = type2Message.a();
        // clear the target type bits (domain and server)
        final int type3Flags = type2Flags
                & (0xffffffff ^ 0x30000);
        final d_2 type3Message = new d_2(type2Message,
                password, domain, username, workstation, type3Flags);
        return a_2.b(type3Message.B());
    }

}
