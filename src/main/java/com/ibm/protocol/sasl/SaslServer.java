package com.ibm.protocol.sasl;

import java.nio.ByteBuffer;

/**
 * Interface SaslServer is implemented by all SASL server engines.
 * It represents the common methods of the mechanism-agnostic
 * data flow. It is extended by <code>SaslServerPlain</code>.
 * The life-cycle of an engine is: create, evaluateResponse and
 * responseEvaluated; use getOutcome to determine the outcome;
 * finally dispose, which can be invoked at any time in the life-cycle.
 */
public interface SaslServer extends SaslEngine
{
   /**
    * The minimum amount of space the engine may need for challenge buffers.
    *
    * @return int the buffer capacity for challenge buffers.
    */
   int getChallengeBufferSize();

   /**
    * Evaluate a response record from the peer.
    *
    * @param response   A record from the wire.
    * @param challenge  A buffer the engine may write into.
    * @return           Either CHALLENGE, CALLBACK or DONE.
    */
   Status evaluateResponse(ByteBuffer response, ByteBuffer challenge);

   /**
    *  <code>responseEvaluated</code> passes the result of the verification
    *  to the engine.
    *
    * @param outcome    SUCCESS, FAILURE or otherwise as determined by
    *                   the caller.
    * @param challenge  A buffer the engine may write into.
    * @return           The engine's result of the step.
    */
   boolean responseEvaluated(Outcome outcome, ByteBuffer challenge);

   /**
    * The result of evaluating a response.
    */
   enum Status
   {
      /** A challenge is to be sent to the peer. */
      CHALLENGE,
      /** The caller is to verify the credentials and invoke <code>responseEvaluated</code>. */
      CALLBACK,
      /** The mechanism is concluded. */
      DONE;
   }
}
