package com.ibm.protocol.sasl;

import java.nio.ByteBuffer;

/**
 * The server interface for the PLAIN mechanism.
 * After evaluateResponse returns CALLBACK, the received credentials
 * are available through the getter methods.
 */
public interface SaslServerPlain extends SaslServer
{
   /**
    * After decoding a response record, the caller interrogates this
    * interface for the received credentials.
    *
    * @return the authenticationId set by evaluateResponse
    */
   String getAuthenticationID();

   /**
    * Similar to getAuthenticationID.
    *
    * @return the received authorizationId in evaluateResponse
    */
   String getAuthorizationID();

   /**
    * Similar to getAuthenticationID.
    *
    * @return the password set by evaluateResponse
    */
   char[] getPassword();

   /**
    * Parses the PLAIN response record. After evaluateResponse returns
    * CALLBACK, the received credentials are available for verification.
    *
    * @param response The response record from the client.
    * @param challenge Not used.
    */
   SaslServer.Status evaluateResponse(ByteBuffer response, ByteBuffer challenge);

   /**
    * Proceed after the credentials have been verified.
    *
    * @param outcome SUCCESS or FAILURE
    * @param challenge Not used.
    */
   boolean responseEvaluated(Outcome outcome, ByteBuffer challenge);
}
