/*
 * Keeps a Serializable object behind a password through a PKCS5 instance. encrypt writes the
 * object with Java serialization, encrypts those bytes with pkcs5 into encryptedData, then drops
 * the plain object. decrypt decrypts encryptedData and deserializes a new copy, which it returns
 * without storing it back in obj.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PasswordProtectedObject implements Serializable {
	protected PKCS5 pkcs5;
	protected byte[] encryptedData;
	/**
	 * Transient so that serializing this wrapper stores only the encrypted form, not the plain
	 * object.
	 */
	protected transient Serializable obj;

	public PasswordProtectedObject() {
	}

	public PasswordProtectedObject(PKCS5 pkcs5) {
		this.pkcs5 = pkcs5;
	}

	public PasswordProtectedObject(int mode, RandomBitsSource rbs) {
		this(new PKCS5(mode, rbs));
	}

	public PasswordProtectedObject(int mode) {
		this(mode, RandomBitsSource.getDefault());
	}

	public PasswordProtectedObject(Serializable obj, PKCS5 pkcs5) {
		this(pkcs5);
		this.obj = obj;
	}

	public PasswordProtectedObject(Serializable obj, int mode, RandomBitsSource rbs) {
		this(mode, rbs);
		this.obj = obj;
	}

	public PasswordProtectedObject(Serializable obj, int mode) {
		this(obj, mode, RandomBitsSource.getDefault());
	}

	public PasswordProtectedObject(Serializable obj, RandomBitsSource rbs) {
		// SHA_3DES is the default PKCS#5 mode used by the constructors that take no mode.
		this(obj, PKCS5.SHA_3DES, rbs);
	}

	public PasswordProtectedObject(Serializable obj) {
		this(obj, PKCS5.SHA_3DES, RandomBitsSource.getDefault());
	}

	public void setPKCS5(PKCS5 pkcs5) {
		this.pkcs5 = pkcs5;
	}

	public PKCS5 getPKCS5() {
		return pkcs5;
	}

	public void setPassword(String password) {
		pkcs5.setPassword(password);
	}

	public void setObject(Serializable obj) {
		this.obj = obj;
	}

	public void encrypt() throws IOException {
		UnsyncByteArrayOutputStream bos =  new UnsyncByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bos);
		os.writeObject(obj);
		os.close();
		try {
			encryptedData = pkcs5.encrypt(bos.toByteArray());
		} catch (CipherException e) {
			// Wraps the cipher failure so encrypt declares only IOException; only the exception's
			// text is kept.
			throw new IOException(e.toString());
		}
		// After this, a second encrypt without setObject would encrypt a serialized null.
		obj = null;
	}

	public Object decrypt() throws CipherException, IOException, ClassNotFoundException {
		// encryptedData is set only by encrypt or by deserializing this wrapper; before either it
		// is null.
		byte[] decData = pkcs5.decrypt(encryptedData);
		ObjectInputStream bis = 
			new ObjectInputStream(new UnsyncByteArrayInputStream(decData));
		return bis.readObject();
	}
}
