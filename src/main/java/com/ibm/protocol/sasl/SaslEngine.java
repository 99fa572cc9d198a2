package com.ibm.protocol.sasl;

/**
 * interface SaslEngine groups features common to server and client APIs,
 * for whatever side of whatever mechanism.
 */
public interface SaslEngine
{
   /**
    * Get the mechanism for which this object was instantiated as a
    * SaslClient or SaslServer.
    *
    * @return The SASL mechanism name, such as "PLAIN".
    */
   String getMechanism();

   /**
    * Get the outcome of a verification attempt.
    *
    * @return The outcome of a verification attempt, or null if none has been evaluated yet.
    */
   Outcome getOutcome();

   /**
    * Dispose this engine's sensitive data by clearing any held password.
    *
    * @return True iff the disposal erased a non-cleared password.
    */
   boolean dispose();

   /**
    * The outcome values of an authentication exchange.
    */
   enum Outcome
   {
      /**
       * Indicates that the verification succeeded.
       */
      SUCCESS,
      /**
       * Indicates that the verification failed.
       */
      FAILURE,
      /**
       * Indicates that the credentials were not accepted.
       */
      BAD_CREDENTIALS,
      /**
       * Indicates that no authentication identity was given.
       */
      NO_IDENTITY,
      /**
       * Indicates that the authorizationID is malformed.
       */
      MALFORMED_AUTHORIZATION_ID,
      /**
       * Indicates that the authenticationID is not authorized to act
       * as the authorizationID.
       */
      UNAUTHORIZED,
      /**
       * Indicates that the mechanism is viewed as too weak.
       */
      TOO_WEAK,
      /**
       * Indicates that the requested service is not available.
       */
      NO_SERVICE,
      /**
       * Indicates that the request did not conform to the expected format.
       */
      MALFORMED_REQUEST;
   }
}
