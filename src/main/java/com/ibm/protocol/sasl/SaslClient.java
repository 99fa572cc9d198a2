package com.ibm.protocol.sasl;

import java.nio.ByteBuffer;

/**
 * Interface SaslClient is implemented by all SASL client engines.
 * It represents the common methods of the mechanism-agnostic
 * data flow. It is extended by <code>SaslClientPlain</code>.
 * The life-cycle of an engine is: create, set up the mechanism-specific
 * parameters, then evaluateChallenge and challengeEvaluated; use
 * getOutcome to determine the outcome; finally dispose, which can be
 * invoked at any time in the life-cycle.
 */
public interface SaslClient extends SaslEngine
{
   /**
    * The minimum amount of space the engine may need for response buffers.
    *
    * @return int the buffer capacity for response buffers.
    */
   int getResponseBufferSize();

   /**
    * Evaluate a challenge record from the peer. As soon as the transport
    * is able to send the response record, <code>challengeEvaluated</code>
    * must be invoked.
    *
    * @param challenge   A record from the wire.
    * @param response    A buffer the engine may write into.
    * @return            Either RESPONSE, CALLBACK or DONE.
    */
   Status evaluateChallenge(ByteBuffer challenge, ByteBuffer response);

   /**
    * Communicates to the engine the state of the connectivity to the wire,
    * and lets it write its response.
    *
    * @param wireReady   False if the wire is full, otherwise true.
    * @param response    The engine will write into this preallocated buffer.
    */
   void challengeEvaluated(boolean wireReady, ByteBuffer response);

   /**
    * The result of evaluating a challenge.
    */
   enum Status
   {
      /** A response is to be sent to the peer. */
      RESPONSE,
      /** <code>challengeEvaluated</code> is to be invoked next. */
      CALLBACK,
      /** The mechanism is concluded. */
      DONE;
   }
}
