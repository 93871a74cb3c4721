package com.ixvetro.cert;

/**
 * The holder of a certificate, such as an {@link X500Name}.
 */
public interface Entity
{
}
