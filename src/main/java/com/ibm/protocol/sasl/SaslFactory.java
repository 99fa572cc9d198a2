package com.ibm.protocol.sasl;

import com.ibm.protocol.sasl.impl.SaslFactoryImpl;

import java.util.Map;

/**
 * A factory to make SASL clients and servers.
 */
public abstract class SaslFactory
{
   /** The PLAIN mechanism name. */
   public static final String PLAIN = "PLAIN";

   /**
    * Get an instance of SASL.
    *
    * @param env The SASL policy properties, or null.
    */
   public static SaslFactory newInstance(Map<String, ?> env)
   {
      // A null env leaves every policy at its default, so noplaintext is false and PLAIN is
      // permitted.
      return SaslFactoryImpl.newInstance(env);
   }

   /**
    * Create a SASL client object for the PLAIN mechanism.
    *
    * @return      The new client object.
    * @throws      IllegalStateException policy "javax.security.sasl.policy.noplaintext" is set
    */
   public abstract SaslClientPlain createSaslClientPlain();

   /**
    * Create a SASL server object for the PLAIN mechanism.
    *
    * @return      The new server object.
    * @throws      IllegalStateException policy "javax.security.sasl.policy.noplaintext" is set
    */
   public abstract SaslServerPlain createSaslServerPlain();

   /**
    * Retrieve the value of the policy "javax.security.sasl.policy.noplaintext".
    *
    * @return the boolean value
    */
   public abstract boolean getPolicyNoPlaintext();

   /**
    * Get the mechanisms permitted by the policy.
    *
    * @return      Possibly empty but non-null list of mechanisms.
    */
   public abstract String[] getPermittedMechanisms();

   /**
    * Return true iff the named mechanism is permitted with the
    * parameters passed to <code>newInstance</code>.
    *
    * @param mechanism        The SASL mechanism name, matched case sensitively.
    *
    * @return                 True for the results of
    *                         {@link #getPermittedMechanisms},
    *                         otherwise false.
    */
   public abstract boolean isMechanismPermitted(String mechanism);

   /**
    * Return true iff the argument mechanism name is one that sends
    * or accepts a plaintext password.
    *
    * @param mechanism The SASL name of a single mechanism.
    */
   public static boolean isPlaintextSusceptible(String mechanism)
   {
      // The match is exact and case sensitive, so "plain" returns false; a null mechanism throws
      // NullPointerException.
      return mechanism.equals("PLAIN");
   }
}
