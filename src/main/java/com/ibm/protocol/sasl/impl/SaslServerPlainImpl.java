package com.ibm.protocol.sasl.impl;

import com.ibm.protocol.sasl.SaslServerPlain;
import com.ibm.ws.sip.stack.util.SipStringBuffer;
import com.ibm.ws.sip.stack.util.Utf8;

import java.nio.ByteBuffer;

/**
 * Implements the PLAIN mechanism on the server side.
 *
 * @see "RFC 4616"
 */
public class SaslServerPlainImpl extends SaslEngineImpl implements SaslServerPlain
{
   private String m_authenticationId = null;
   private String m_authorizationId = null;
   private char[] m_password = null;

   /**
    * Creates a PLAIN server engine, without any credentials set yet.
    *
    */
   SaslServerPlainImpl()
   {
      super();
   }

  public String getAuthenticationID()
   {
      return m_authenticationId;
   }

   public String getAuthorizationID()
   {
      return m_authorizationId;
   }

   public char[] getPassword()
   {
      return m_password;
   }

   /**
    * The invariant challenge buffer capacity is 0; PLAIN sends no challenge.
    *
    * @return 0
    */
   @Override
     public int getChallengeBufferSize()
     {
        return 0;
     }

   /**
    * Evaluate a response, retrieving the client credentials
    * (authorizationId NUL authenticationId NUL password).
    *
    * @param response   The response record from the client.
    * @param challenge  Not used.
    * @return      DONE with outcome set or CALLBACK.
    */
   @Override
   public Status evaluateResponse(ByteBuffer response, ByteBuffer challenge)
   {
      // The buffer is per thread and reused, so it is reset before each token; each token is taken
      // out with toString or toCharArray before the next reset.
      SipStringBuffer work = s_workBuffer.get();
      work.setLength(0);
      if (!parseToken(response, work))
      {
         // Only a failure in the first field maps to MALFORMED_AUTHORIZATION_ID; an empty
         // authorizationId is accepted and stored as "".
         setOutcome(Outcome.MALFORMED_AUTHORIZATION_ID);
         return Status.DONE;
      }
      m_authorizationId = (work.length() == 0) ? "" : work.toString();
          // Each of the first two fields must be followed by a NUL, and this check consumes it.
          if (response.remaining() < 1 || response.get() != 0)
          {
            setOutcome(Outcome.MALFORMED_REQUEST);
            return Status.DONE;
          }
      work.setLength(0);
      // An empty authenticationId is rejected as MALFORMED_REQUEST, unlike the authorization
      // field.
      if (!parseToken(response, work) || (work.length() == 0))
      {
         setOutcome(Outcome.MALFORMED_REQUEST);
         return Status.DONE;
      }
      m_authenticationId = work.toString();
      if ((response.remaining() < 1) || (response.get() != 0))
      {
         setOutcome(Outcome.MALFORMED_REQUEST);
         return Status.DONE;
      }
      work.setLength(0);
      // An empty password is rejected the same way.
      if (!parseToken(response, work) || (work.length() == 0))
      {
         setOutcome(Outcome.MALFORMED_REQUEST);
         return Status.DONE;
      }
      // getPassword returns this array, and responseEvaluated or dispose later zeroes it.
      m_password = work.toCharArray();
      return Status.CALLBACK;
   }

   /**
    * Parse one UTF-8 token from the buffer into the target.
    *
    * @return  False if the token could not be parsed.
    */
   private static boolean parseToken(ByteBuffer buffer, SipStringBuffer target)
   {
      return Utf8.utf8string(buffer, target);
   }
  /**
    * Dispose the received password and record the outcome of the verification.
    *
    * @param outcome       SUCCESS or FAILURE.
    * @param challenge     Not used.
    */
   @Override
   public boolean responseEvaluated(Outcome outcome, ByteBuffer challenge)
   {
      // The password is zeroed here, so the caller must finish checking getPassword before calling
      // this.
      dispose();
      setOutcome(outcome);
      // The result is always true.
      return true;
   }


   /**
   * Return the name of the mechanism that this engine represents.
   *
   * @return  The string "PLAIN".
   */
   @Override
   public String getMechanism()
   {
      return "PLAIN";
  }

   /**
    * Clear the received password.
    *
    * @return            True if disposed with password. False implies there is no password (because disposed or not yet set).
    */
   @Override
   public boolean dispose()
   {
      return disposeArray(m_password);
   }

   /**
    * Per-thread work buffer used while parsing responses.
    */
   private static final ThreadLocal<SipStringBuffer> s_workBuffer = new ThreadLocal<SipStringBuffer>()
   {
      @Override
      protected SipStringBuffer initialValue()
      {
         return new SipStringBuffer(64);
      }
   };

    /**
    * Produce a recognition string for this engine object.
    */
   @Override
   public String toString()
   {
      StringBuilder buffer = new StringBuilder(64);
      buffer.append("SaslServerPlain-").append(System.identityHashCode(this));
      return buffer.toString();
   }
}
