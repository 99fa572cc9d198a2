package com.ibm.protocol.sasl.impl;

import com.ibm.protocol.sasl.SaslClientPlain;
import com.ibm.protocol.sasl.SaslFactory;
import com.ibm.protocol.sasl.SaslServerPlain;

import java.util.Map;

/**
 * See docs of abstract superclass.
 */
public class SaslFactoryImpl extends SaslFactory
{
   /** A policy telling to reject plain text SASL implementations. */
   private final boolean m_policyNoPlaintext;

   /** The known SASL mechanisms for this factory to operate with. */
   private static final String[] s_knownMechanisms = {PLAIN};

   /**
    * The permitted mechanisms, built by the constructor from the
    * policy and the known mechanism list.
    */
   private final String[] m_permittedMechanisms;

   /**
    * Creates a new factory using the given sasl.policy properties.
    *
    * @param pProps   The SASL properties to define behavior, or null.
    */
   private SaslFactoryImpl(Map<String, ?> pProps)
   {
       // The policy is read once here, so later changes to the map do not affect this factory.
       m_policyNoPlaintext = getBoolean(pProps, "javax.security.sasl.policy.noplaintext", false);
       m_permittedMechanisms = initPermittedMechanisms(m_policyNoPlaintext);
   }

   /**
    * Returns the boolean value associated with a "javax.security.sasl.policy.*" property.
    * A value of "true" in any case returns true; any other value returns false.
    *
    * @param map  The properties, or null.
    * @param key  The name of the property.
    * @param def  The default value
    * @return The boolean value.  If the map is null or the key is not found return the default.
    *         Otherwise, if the value is "true" return true, otherwise return false.
    */
   private static boolean getBoolean(final Map<String, ?> map, final String key, final boolean def)
   {
       final Object val = map == null ? null : map.get(key);
       if (val == null) return def;
       // toString accepts both Boolean.TRUE and "TRUE"; any other present value, such as "yes",
       // gives false rather than the default.
       return val.toString().equalsIgnoreCase("true");
   }

   /**
    * Act as the factory, creating new instances of this class.
    *
    * @param pProps   The SASL properties to define behavior.
    */
   public static SaslFactoryImpl newInstance(Map<String, ?> pProps)
       {
       return new SaslFactoryImpl(pProps);
   }

   /**
    * See description of in the superclass.
    */
   @Override
   public SaslClientPlain createSaslClientPlain()
   {
      // Checked on every creation, so a factory built with noplaintext never returns a PLAIN
      // engine.
      if (m_policyNoPlaintext) throw new IllegalStateException("Plaintext is not permitted");
      return new SaslClientPlainImpl();
     }

   /**
    * See description of in the superclass.
    */
   @Override
   public SaslServerPlain createSaslServerPlain()
   {
      if (m_policyNoPlaintext) throw new IllegalStateException("Plaintext is not permitted");
      return new SaslServerPlainImpl();
   }

   /**
    * See description of in the superclass.
    */
   @Override
   public boolean getPolicyNoPlaintext()
   {
      return m_policyNoPlaintext;
   }

   /**
    * Builds the list of known mechanisms permitted by the policy. The first pass
    * counts them, the second pass fills the array.
    *
    * @param pPolicy      If true, use only non-plaintext mechanism names.
    * @return The permitted mechanisms.
    */
   private static String[] initPermittedMechanisms(boolean pPolicy)
   {
      int size = 0;
      int i = 0;                                        // the size and fill-up index of the mechanisms array
      String[] permittedMechanisms = null;
      String[] knownMechanisms = getKnownMechanisms();
      // pass alternates 0 then 1: pass 0 counts, pass 1 allocates exactly size slots and fills
      // them, then returns, so the body runs twice.
      for (int np = knownMechanisms.length, pass = 0; /* break in loop. */ ; pass = (pass == 0) ? 1 : 0)
      {
         if (pass != 0) permittedMechanisms = new String[size];
         for (int j = 0; j < np; j++)
         {
            String mech = knownMechanisms[j];
            // This is a reference comparison with the PLAIN constant, which holds because
            // s_knownMechanisms contains that same constant; with the policy set, the result is an
            // empty array.
            if ((!pPolicy) || (mech != PLAIN))
            {
               // A null array marks the counting pass.
               if (permittedMechanisms == null) size++;
               else permittedMechanisms[i++] = mech;
            }
         }
         if (pass == 0) continue;
         return permittedMechanisms;
      }
   }

   /**
    * See description of in the superclass.
    */
   @Override
   public String[] getPermittedMechanisms()
   {
      // The stored array itself is returned, so a change made by the caller is also seen by
      // isMechanismPermitted.
      return m_permittedMechanisms;
   }

   /**
    * See description of in the superclass.
    */
   @Override
   public boolean isMechanismPermitted(String m)
   {
      // The comparison is case sensitive, and a null m never matches.
      for (int i = 0, max = m_permittedMechanisms.length; i < max; i++) if (m_permittedMechanisms[i].equals(m)) return true;
      return false;
   }

   /**
    * Return the array of mechanism names known to this factory.
    *
    * @return The mechanism names.
    */
   public static String[] getKnownMechanisms()
   {
      // This shared static array is returned to every caller.
      return s_knownMechanisms;
   }
}
