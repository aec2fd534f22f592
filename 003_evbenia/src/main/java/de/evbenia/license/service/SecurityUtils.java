package de.evbenia.license.service;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes, AES encryption and the hardware id used by the license check. Hashes are returned as
 * lower case hex text, encrypted text as Base64.
 */
public class SecurityUtils {

	private SecurityUtils() {
	}

	public static String SHA512(String text) {
		return hash("SHA-512", text);
	}

	public static String MD5(String text) {
		return hash("MD5", text);
	}

	private static String hash(String algorithm, String text) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(algorithm + " is not available", e);
		}
	}

	/**
	 * Encrypts the text with AES; the password must have 16, 24 or 32 characters.
	 * 
	 * @return the encrypted text in Base64
	 */
	public static String encryptAES(String text, String password) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot encrypt", e);
		}
	}

	/**
	 * Decrypts Base64 text made by {@link #encryptAES(String, String)} with the same password.
	 * 
	 * @throws GeneralSecurityException if the password does not fit the text
	 */
	public static String decryptAES(String encrypted, String password) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
	}

	/**
	 * The id of this machine: the hardware addresses of its network interfaces (sorted), or the
	 * host name where there are none, together with the operating system name.
	 */
	public static String getHardwareId() {
		List<String> macs = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || ni.isLoopback() || ni.isVirtual())
					continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac)
					sb.append(String.format("%02X", b));
				macs.add(sb.toString());
			}
		} catch (Exception e) {
			// no interfaces readable, use the host name
		}
		Collections.sort(macs);
		String id = String.join("-", macs);
		if (id.isEmpty()) {
			try {
				id = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				id = "localhost";
			}
		}
		return id + "/" + System.getProperty("os.name");
	}
}
