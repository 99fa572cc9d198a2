package com.ibm.protocol.sasl.impl;

import com.ibm.protocol.sasl.SaslClientPlain;
import com.ibm.ws.sip.stack.util.Utf8;

import java.nio.ByteBuffer;

/**
 * This is the class implementing the PLAIN mechanism on the client side; it prepares
 * credentials to be passed on to the server.
 *
 * @see "RFC 4616"
 */
public class SaslClientPlainImpl extends SaslEngineImpl implements SaslClientPlain
{
   private String m_authenticationId = null;
   private String m_authorizationId = null;
   private char[] m_password = null;

   /**
    * Creates a PLAIN client engine, without any credentials set yet.
    *
    */
   SaslClientPlainImpl()
   {
      super();
   }

   /**
    * Setting credentials is done after the constructor has returned.
    *
    * @param authenticationId   The name the user uses to authenticate.
    * @param authorizationId    The name to authorize as.  This can be null if the authenticationId corresponds to the authorizationId.
    * @param password           The password to use.
    * @throws IllegalArgumentException "null authenticationID", "Empty authenticationID",
    * "Too large authenticationID", "Too large authorizationID", "null password",
    * "Empty password", "Too large password"
    */
   @Override
   public void setCredentials(String authenticationId, String authorizationId, char[] password)
   {
      if (authenticationId == null)    throw new IllegalArgumentException("null authenticationID");
      if (authenticationId.isEmpty())  throw new IllegalArgumentException("Empty authenticationID");
      // Limits count Java chars, not encoded bytes; capping each of the three fields at 255 keeps
      // the record within getResponseBufferSize.
      if (authenticationId.length() > 255) throw new IllegalArgumentException("Too large authenticationID");
      if ((authorizationId != null) && authorizationId.length() > 255) throw new IllegalArgumentException("Too large authorizationID");
      if (password == null)       throw new IllegalArgumentException("null password");
      if (password.length == 0)   throw new IllegalArgumentException("Empty password");
      if (password.length > 255)  throw new IllegalArgumentException("Too large password");

      m_authenticationId = authenticationId;
      // A null authorizationId is stored as empty, so the record starts with a bare NUL and
      // challengeEvaluated can still tell set credentials from unset ones.
      m_authorizationId = (authorizationId == null) ? "" : authorizationId;
      // The caller's array is stored as given, so dispose zeroes that same array.
      m_password = password;
     }

  /**
      * The invariant response buffer capacity of interface SaslClient: room for three
      * UTF-8 encoded fields of up to 255 characters each and two separators.
      *
      * @return int the buffer capacity for response buffers.
      */
   @Override
     public int getResponseBufferSize()
     {
        // The capacity is 3 fields × 255 chars × 4 bytes per char + 2 NUL separators = 3060 + 2 =
        // 3062.
        return 3062;
     }

    /**
      * Evaluate a challenge. For PLAIN the response is written later by
      * <code>challengeEvaluated</code>, so the return value is always CALLBACK.
      *
      * @param challenge   Buffer, content not used.
      * @param response    Not used here.
      * @return CALLBACK
      */
   @Override
   public Status evaluateChallenge(ByteBuffer challenge, ByteBuffer response)
   {
      return Status.CALLBACK;
   }

   /**
    * Write the response, including credentials if wireReady, then dispose the password.
    *
    * @param wireReady   True if there is now space for a reply to wire.
    * @param response    The engine will write into this preallocated buffer.
    */
   @Override
   public void challengeEvaluated(boolean wireReady, ByteBuffer response)
   {
     if (wireReady)
     {
        String authenticationId = m_authenticationId;
        String authorizationId = m_authorizationId;
        char[] password = m_password;
        // The check runs before anything is written, so a call without credentials leaves the
        // response buffer unchanged.
        if ((authenticationId == null) || (authorizationId == null) || (password == null)) throw new IllegalStateException("challengeEvaluated was called" + "but setCredentials was not called");
        // The field order is authorizationId NUL authenticationId NUL password, which is the order
        // SaslServerPlainImpl parses; the password has no trailing NUL.
        Utf8.append(response, authorizationId);
        response.put((byte)0);
        Utf8.append(response, authenticationId);
        response.put((byte)0);
        Utf8.append(response, password);
     }
     // This runs whether or not the wire is ready, so the password is zeroed after the first call
     // either way.
     dispose();
   }

     /**
      * Return the name of the mechanism that this engine represents.
      *
      * @return                     The string "PLAIN".
      */
     @Override
     public String getMechanism()
     {
        return "PLAIN";
     }

     /**
      * Clear the held password.
      *
      * @return    True if disposed with password. False implies there is no password (because disposed or not yet set).
      */
     @Override
     public boolean dispose()
     {
        // The array stays referenced after clearing, so a second call returns false because every
        // char is already zero.
        return disposeArray(m_password);
     }

     /**
      * There is a toString method to facilitate diagnosis.
      *
      * @return              The string.
      */
     @Override
     public String toString()
     {
        StringBuilder buffer = new StringBuilder(64);
        buffer.append("SaslClientPlain-").append(System.identityHashCode(this));
        return buffer.toString();
     }
}
