/*
 * Checks the PLAIN mechanism end to end: a client from the factory builds the credentials record,
 * a server from the same factory parses it, and both sides clear the password arrays when done.
 * Further tests cover the plaintext policy property, the client's argument checks with their exact
 * messages, and the server's outcome for malformed records.
 */
package com.ibm.protocol.sasl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.ibm.protocol.sasl.SaslEngine.Outcome;
import java.nio.ByteBuffer;
import java.util.Collections;
import org.junit.Test;

/**
 * SASL PLAIN exchange and policy, through the factory.
 */
public class SaslPlainTest {
    private static void exchange(String authc, String authz, String pw) {
        // A null property map gives the default policy, under which PLAIN is permitted.
        SaslFactory f = SaslFactory.newInstance(null);
        SaslClientPlain c = f.createSaslClientPlain();
        char[] cpw = pw.toCharArray();
        c.setCredentials(authc, authz, cpw);
        // The client answers CALLBACK before writing anything; challengeEvaluated(true, rec) then
        // writes the record into a buffer sized by getResponseBufferSize.
        assertEquals(SaslClient.Status.CALLBACK, c.evaluateChallenge(null, null));
        ByteBuffer rec = ByteBuffer.allocate(c.getResponseBufferSize());
        c.challengeEvaluated(true, rec);
        // The client must clear the caller's password array once the record is written, so it
        // equals a fresh array of the same length.
        assertArrayEquals(new char[cpw.length], cpw);
        // flip makes the written bytes readable for the server.
        rec.flip();
        SaslServerPlain s = f.createSaslServerPlain();
        // The server stops at CALLBACK so the application can check the password before giving an
        // outcome; a missing authorization ID reads back as an empty string.
        assertEquals(SaslServer.Status.CALLBACK, s.evaluateResponse(rec, null));
        assertEquals(authz == null ? "" : authz, s.getAuthorizationID());
        assertEquals(authc, s.getAuthenticationID());
        char[] spw = s.getPassword();
        assertEquals(pw, new String(spw));
        // Reporting SUCCESS returns true, records the outcome and clears the password array that
        // getPassword handed out.
        assertTrue(s.responseEvaluated(Outcome.SUCCESS, null));
        assertEquals(Outcome.SUCCESS, s.getOutcome());
        assertArrayEquals(new char[spw.length], spw);
    }

    @Test
    public void plainExchange() {
        exchange("user", null, "secret");
        // Non-ASCII names and a password with a 3-byte char check that both sides agree on UTF-8.
        exchange("user", "Zoë", "pässwörd€");
    }

    @Test
    public void policy() {
        // The noplaintext property counts whether given as the string true or as Boolean.TRUE;
        // either way no mechanism is permitted and creating a PLAIN client or server throws
        // IllegalStateException.
        for (Object v : new Object[] {"true", Boolean.TRUE}) {
            SaslFactory f = SaslFactory.newInstance(Collections.singletonMap("javax.security.sasl.policy.noplaintext", v));
            assertTrue(f.getPolicyNoPlaintext());
            assertEquals(0, f.getPermittedMechanisms().length);
            assertFalse(f.isMechanismPermitted("PLAIN"));
            try { f.createSaslClientPlain(); fail(); } catch (IllegalStateException expected) { }
            try { f.createSaslServerPlain(); fail(); } catch (IllegalStateException expected) { }
        }
        SaslFactory f = SaslFactory.newInstance(null);
        assertFalse(f.getPolicyNoPlaintext());
        assertArrayEquals(new String[] {"PLAIN"}, f.getPermittedMechanisms());
        assertTrue(f.isMechanismPermitted("PLAIN"));
        // isPlaintextSusceptible is static, so it answers by mechanism name regardless of any
        // factory's policy.
        assertTrue(SaslFactory.isPlaintextSusceptible("PLAIN"));
        assertFalse(SaslFactory.isPlaintextSusceptible("CRAM-MD5"));
    }

    private static void badArgs(String msg, String authc, String authz, char[] pw) {
        try {
            SaslFactory.newInstance(null).createSaslClientPlain().setCredentials(authc, authz, pw);
            fail(msg);
        } catch (IllegalArgumentException e) {
            assertEquals(msg, e.getMessage());
        }
    }

    @Test
    public void clientArgumentChecks() {
        // 256 copies of x, which each field rejects as too large.
        String big = new String(new char[256]).replace('\0', 'x');
        char[] pw = {'p'};
        // The cases run in turn through authentication ID, authorization ID and password, each
        // failure checked by its exact message.
        badArgs("null authenticationID", null, null, pw);
        badArgs("Empty authenticationID", "", null, pw);
        badArgs("Too large authenticationID", big, null, pw);
        badArgs("Too large authorizationID", "u", big, pw);
        badArgs("null password", "u", null, null);
        badArgs("Empty password", "u", null, new char[0]);
        badArgs("Too large password", "u", null, big.toCharArray());
    }

    private static void malformed(Outcome expected, byte[] rec) {
        SaslServerPlain s = SaslFactory.newInstance(null).createSaslServerPlain();
        // A malformed record ends the exchange at once with DONE, skipping the password callback.
        assertEquals(SaslServer.Status.DONE, s.evaluateResponse(ByteBuffer.wrap(rec), null));
        assertEquals(expected, s.getOutcome());
    }

    @Test
    public void serverMalformedRecords() {
        // PLAIN records are authorization ID, NUL, authentication ID, NUL, password; these lack a
        // separator, have only one NUL, or leave the authentication ID or the password empty.
        malformed(Outcome.MALFORMED_REQUEST, "userpw".getBytes(UTF_8));
        malformed(Outcome.MALFORMED_REQUEST, "a\0user".getBytes(UTF_8));
        malformed(Outcome.MALFORMED_REQUEST, "\0\0pw".getBytes(UTF_8));
        malformed(Outcome.MALFORMED_REQUEST, "\0user\0".getBytes(UTF_8));
        // Separators and fields are in place, but the authorization part starts with a byte that
        // starts no UTF-8 sequence, which gets its own outcome.
        malformed(Outcome.MALFORMED_AUTHORIZATION_ID, new byte[] {(byte) 0x80, 0, 'u', 0, 'p'});
    }
}
