/*
 * Abstract base for certificates that hold a holder entity and a public key; subclasses supply
 * verify, and getKey and getPublicKey return the same field.
 */
package com.ixvetro.cert;

import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.PublicKey;

public abstract class Certificate {
  protected Entity holder;
  protected PublicKey key;

  protected Certificate() { }

  public abstract boolean verify()
    throws AuthenticationException;

  public PublicKey getKey() {
    return key;
  }

  public PublicKey getPublicKey() {
    return key;
  }

  public Entity getHolder() {
    return holder;
  }
}
