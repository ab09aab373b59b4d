/*
 * Encrypts and decrypts text with AES, using one secret key read from a JCEKS keystore on the
 * classpath when the component is built. The constructor creates the Cipher and the key once, and
 * every call shares them. Encode and decode each re-initialise that one Cipher for their own
 * direction, which is why both are synchronized. Ciphertext travels as Base64 text, and any
 * failure is logged and returned as null.
 */
package com.garvolio.common.custom.encoding.encoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.springframework.core.io.ClassPathResource;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Component;

/**
 * @desc AES256Encoder 클래스는 keystore 의 키를 이용한 AES 암호화 및 복호화를 처리합니다.
 */
@Component("aes256")
public class AES256Encoder extends Encoder {
	private Cipher cipher = null;
	private Key key = null;
	
	/**
	 * Any failure to create the cipher or load the keystore escapes the constructor, so the
	 * component cannot be created without a usable key.
	 */
	public AES256Encoder() throws NoSuchAlgorithmException, NoSuchPaddingException, URISyntaxException, UnrecoverableKeyException, KeyStoreException, CertificateException, IOException {
		this.cipher = Cipher.getInstance("AES");
		this.key = this.getKeyAtKeystore();
	}
	
	/**
	 * 
	 * @desc 클래스패스의 keystore 에서 암호화 키를 읽어옵니다.
	 * @return
	 * @throws URISyntaxException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws UnrecoverableKeyException
	 */
	private Key getKeyAtKeystore() throws URISyntaxException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
		ClassPathResource classPathResource = new ClassPathResource(KeyStorePath);
		try (InputStream is = classPathResource.getInputStream()) {
			KeyStore keystore = KeyStore.getInstance(KeyStoreType);
			keystore.load(is, KeyStorePassword.toCharArray());
			// KeyStore.getKey returns null for an unknown alias; the null key then makes cipher
			// init fail inside encode and decode, which return null.
			return keystore.getKey(KeyAlias, KeyPassword.toCharArray());
		}
	}
	
	@Override
	public synchronized String encode(Object src) {
		try {
			// A null input is encrypted as the empty string; a non-String input throws
			// ClassCastException and ends as null.
			String strSrc = (src==null)?"":(String)src;
			this.cipher.init(Cipher.ENCRYPT_MODE, this.key);
			byte[] encrypted = this.cipher.doFinal(strSrc.getBytes("UTF-8"));
			return new String(Base64.encode(encrypted));
		} catch (Exception e) {
			LOG.debug("================= fail to aes256 encode... e => {}", e);
			return null;
		} // try - catch
	}
	
	@Override
	public synchronized String decode(Object src) {
		try {
			String strSrc = (src==null)?"":(String)src;
			this.cipher.init(Cipher.DECRYPT_MODE, this.key);
			// Base64 text is ASCII, so the default charset of getBytes does not alter it; the
			// decrypted bytes are read as UTF-8 to match encode.
			byte[] decrypted = this.cipher.doFinal(Base64.decode(strSrc.getBytes()));
			return new String(decrypted, "UTF-8");
		} catch(Exception e) {
			LOG.debug("================= fail to aes256 decode... e => {}", e);
			return null;
		} // try - catch
	}
}
