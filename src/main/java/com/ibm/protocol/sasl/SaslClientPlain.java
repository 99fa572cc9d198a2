package com.ibm.protocol.sasl;

import java.nio.ByteBuffer;

/**
 * The client interface for the PLAIN mechanism.
 * <p>
 * The credentials are set with <code>setCredentials</code>;
 * <code>evaluateChallenge</code> returns CALLBACK, and
 * <code>challengeEvaluated</code> writes the response record into a buffer
 * whose capacity is at least the value returned by
 * <code>getResponseBufferSize</code>.
 */
public interface SaslClientPlain extends SaslClient
{
   /**
    * Setting credentials is done after the constructor
    * has returned. The values set are used by challengeEvaluated.
    *
    * @param authenticationId The user identifier to authenticate.
    * @param authorizationID The identity to authorize as, or null.
    * @param password The password.
    * @throws IllegalArgumentException "null authenticationID", "Empty authenticationID",
    * "Too large authenticationID", "Too large authorizationID", "null password",
    * "Empty password", "Too large password"
    */
   void setCredentials(String authenticationId, String authorizationID, char[] password);

   /**
    * Evaluate a challenge; for PLAIN there is no challenge content.
    *
    * @param challenge Buffer, content not used.
    * @param response buffer to hold reply record
    * @return CALLBACK
    */
   Status evaluateChallenge(ByteBuffer challenge, ByteBuffer response);

   /**
    * Write the reply record if the wire is ready, then dispose the password.
    *
    * @param wireReady True iff there is now space for a reply to wire.
    * @param response buffer to hold reply record
    */
   void challengeEvaluated(boolean wireReady, ByteBuffer response);
}
