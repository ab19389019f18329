package com.cydebex.spot.io;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * LBSSSLSocketFactory.java A customized SSLSocketFactory whose sockets
 * validate server certificates against the platform's default trust store.
 */
public class LBSSSLSocketFactory extends SSLSocketFactory {
	
	/**
	 * A failure here surfaces as the constructor's NoSuchAlgorithmException.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public LBSSSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {

		super(truststore);

		// With null key and trust managers, the context uses the platform defaults. The truststore
		// given to super does not validate these sockets.
		sslContext.init(null, null, new SecureRandom());

	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
		// The hostname is checked here because the context's own factory does not check it. A
		// mismatch throws before the socket is returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	/** Create SSL socket factory, falling back to the default one on failure
	 * 
	 * @return factory
	 */
	public static SSLSocketFactory getFixedSocketFactory() {
		SSLSocketFactory factory = null;
		try {
			// Any failure, including a null keystore from getKeystore, falls back to the library
			// default factory, so callers always receive a factory.
			factory = new LBSSSLSocketFactory(getKeystore());
			factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Throwable t) {
			t.printStackTrace();
			factory = SSLSocketFactory.getSocketFactory();
		}
		return factory;
	}

	/**
	 * Gets an empty key store.
	 * @return the key store, or null if it could not be created
	 */
	public static KeyStore getKeystore() {
		KeyStore keyStore = null;
		try { 
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());  
			// Loading from a null stream creates an empty store.
			keyStore.load(null, null);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return keyStore;
	}

	
}
