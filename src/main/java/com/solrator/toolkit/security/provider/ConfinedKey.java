package com.solrator.toolkit.security.provider;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

// A private key kept out of the program's reach: the caller's implementation signs a hash with it.
public abstract class ConfinedKey implements PrivateKey {

   // whether the key may be used to sign
   public abstract boolean c();

   // signs the given hash; InvalidKeyException when the key cannot
   public abstract byte[] b(byte[] hash) throws InvalidKeyException;
}
