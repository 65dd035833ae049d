package com.talsafen.pts;

import jcifs.util.Base64;

import java.io.IOException;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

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
        final Type1Message type1Message = new Type1Message(
                TYPE_1_FLAGS, domain, workstation);
        return Base64.encode(type1Message.toByteArray());
    }

    /**
     * Return String representing the generated Type3 message to send to the
     * server.
     */
    public String generateType3Msg(final String username, final String password,
                                   final String domain, final String workstation, final String challenge)
            throws NTLMEngineException {
        Type2Message type2Message;
        try {
            // A challenge that fails to decode or parse is rethrown as NTLMEngineException, so
            // callers see an NTLM failure.
            type2Message = new Type2Message(Base64.decode(challenge));
        } catch (final IOException exc) {
            throw new NTLMEngineException("Invalid NTLM type 2 message", exc);
        }
        final int type2Flags = type2Message.getFlags();
        // clear the target type bits (domain and server)
        final int type3Flags = type2Flags
                & (0xffffffff ^ 0x30000);
        final Type3Message type3Message = new Type3Message(type2Message,
                password, domain, username, workstation, type3Flags);
        return Base64.encode(type3Message.toByteArray());
    }

}
