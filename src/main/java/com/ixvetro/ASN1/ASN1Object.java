package com.ixvetro.ASN1;

import com.ixvetro.utils.Streamable;

/**
An ASN.1 value that writes its DER (or, when parsed, its original) encoding.
*/
public interface ASN1Object extends Streamable {
}
