package com.ibm.protocol.sasl.impl;

import com.ibm.protocol.sasl.SaslEngine;

/**
 * Common features of SASL engines, independent of the specific mechanism
 * or orientation client or server.
 */
public abstract class SaslEngineImpl implements SaslEngine
{
   /**
    * This stays null until a subclass calls setOutcome.
    */
   private Outcome m_outcome = null;

   /**
    * Create a SaslEngine object with no outcome set.
    *
    */
   protected SaslEngineImpl()
   {
      super();
   }
      /**
      * Report outcome, provided it has already been set.
      *
      * @return The outcome, or null if none has been set yet.
      */
     @Override
     public Outcome getOutcome()
     {
        return m_outcome;
     }

     protected void setOutcome(Outcome outcome)
     {
        // There is no guard, so a later call replaces any earlier outcome.
        m_outcome = outcome;
     }
     /**
         * Clear a parameter that once contained a secret.
         *
         * @param chars       Character array containing the secret, or null.
         * @return            True if the array contained a nonzero character before clearing.
         */
        protected static boolean disposeArray(char[] chars)
        {
           boolean passwordErased = false;
           if (chars != null)
           {
              for (int i = 0, cLen = chars.length; i < cLen; i++)
              {
                 // The result is true only if some char was nonzero, so an all-zero or already
                 // cleared array returns false; every element is zeroed regardless.
                 if (!passwordErased && (chars[i] != 0)) passwordErased = true;
                 chars[i] = 0;
              }
           }
           return passwordErased;
        }
}
