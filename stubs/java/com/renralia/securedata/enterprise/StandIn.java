/*
 * Stands in for the native library, which is the maker's own and cannot be had here (see the
 * README). The JNI shim in stubs/native passes every native call to the *StandIn classes; this one
 * holds what they share: handles, the library context, its policy, credentials and key derivation.
 */
package com.renralia.securedata.enterprise;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class StandIn
{
	private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<Long, Object>();
	private static final AtomicLong NEXT_HANDLE = new AtomicLong();

	private StandIn()
	{
	}

	/** A native "pointer": a handle number mapped to the stand-in's own object. */
	static long register(Object object)
	{
		long handle = NEXT_HANDLE.incrementAndGet();
		HANDLES.put(handle, object);
		return handle;
	}

	static <T> T get(long handle, Class<T> type) throws VeExceptionNative
	{
		Object object = HANDLES.get(handle);
		if (!type.isInstance(object)) {
			throw new VeExceptionNative(ErrorCodes.ERROR_NULL_ARG, "A null or deleted handle was given.");
		}
		return type.cast(object);
	}

	static void destroy(long handle, Class<?> type) throws VeExceptionNative
	{
		get(handle, type);
		HANDLES.remove(handle);
	}

	/** One format of the policy. */
	static final class Format
	{
		final String name;
		final String alphabet;
		final int[] keyNumbers;
		final String mask;
		final boolean efpe;

		Format(Element e)
		{
			name = e.getAttribute("name");
			alphabet = e.getAttribute("alphabet");
			String numbers = e.getAttribute("keyNumbers").trim();
			keyNumbers = numbers.isEmpty() ? new int[] { 1 }
					: Arrays.stream(numbers.split("\\s+")).mapToInt(Integer::parseInt).toArray();
			mask = e.getAttribute("mask").isEmpty() ? null : e.getAttribute("mask");
			efpe = Boolean.parseBoolean(e.getAttribute("efpe"));
		}

		int currentKeyNumber()
		{
			return keyNumbers[keyNumbers.length - 1];
		}

		boolean hasKeyNumber(int keyNumber)
		{
			return Arrays.stream(keyNumbers).anyMatch(k -> k == keyNumber);
		}
	}

	/** The policy as read: its text and what the stand-in takes from it. */
	static final class Policy
	{
		final String xml;
		final String district;
		final String secret;
		final String sharedSecret;
		final boolean returnMaskedValueOnAccess;
		final Map<String, String> users = new HashMap<String, String>();
		final Map<String, Format> formats = new HashMap<String, Format>();
		final Map<String, MaskSettings> masks = new LinkedHashMap<String, MaskSettings>();

		Policy(String xml) throws Exception
		{
			this.xml = xml;
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			district = root.getAttribute("district");
			secret = root.getAttribute("secret");
			sharedSecret = root.getAttribute("sharedSecret");
			returnMaskedValueOnAccess = Boolean.parseBoolean(root.getAttribute("returnMaskedValueOnAccess"));
			for (Element e : elements(root, "user")) {
				users.put(e.getAttribute("name"), e.getAttribute("password"));
			}
			for (Element e : elements(root, "format")) {
				formats.put(e.getAttribute("name"), new Format(e));
			}
			for (Element e : elements(root, "mask")) {
				String id = e.getAttribute("authRuleId");
				masks.put(id, new MaskSettings(id, e.getAttribute("maskCharacter").codePointAt(0),
						Integer.parseInt(e.getAttribute("showLeading")), Integer.parseInt(e.getAttribute("showTrailing"))));
			}
		}

		private static Element[] elements(Element root, String tag)
		{
			NodeList list = root.getElementsByTagName(tag);
			Element[] result = new Element[list.getLength()];
			for (int i = 0; i < result.length; i++) {
				result[i] = (Element) list.item(i);
			}
			return result;
		}
	}

	/** A library context: its settings, the policy it read and the last error it gave. */
	static final class Context
	{
		final String policyURL;
		final String policyFilePath;
		final int timeoutMillis;
		final boolean shortFPEIsAllowed;
		volatile Policy policy;
		volatile String lastError = "";
		volatile boolean sstIsSetUp = false;
		/** The FPEs added to the key cache warmer: format and identity. */
		final List<String[]> warmedFPEs = new ArrayList<String[]>();

		Context(String policyURL, String policyFilePath, int networkTimeout, boolean shortFPEIsAllowed) throws VeExceptionNative
		{
			this.policyURL = policyURL;
			this.policyFilePath = policyFilePath;
			this.timeoutMillis = networkTimeout * 1000;
			this.shortFPEIsAllowed = shortFPEIsAllowed;
			this.policy = readPolicy();
		}

		/** Records the message as the last error and returns the exception to throw. */
		VeExceptionNative error(int code, String message)
		{
			lastError = message;
			return new VeExceptionNative(code, message);
		}

		Policy readPolicy() throws VeExceptionNative
		{
			byte[] data;
			if (policyFilePath != null) {
				try {
					data = Files.readAllBytes(Paths.get(policyFilePath));
				} catch (IOException e) {
					throw error(ErrorCodes.ERROR_NO_POLICY, "Cannot read the policy file " + policyFilePath + ": " + e);
				}
			} else if (policyURL != null) {
				try {
					URLConnection connection = new URL(policyURL).openConnection();
					connection.setConnectTimeout(timeoutMillis);
					connection.setReadTimeout(timeoutMillis);
					data = readAll(connection.getInputStream());
				} catch (IOException e) {
					throw error(ErrorCodes.ERROR_NETWORK_CONNECT, "Cannot reach the policy URL " + policyURL + ": " + e);
				}
			} else {
				throw error(ErrorCodes.ERROR_NO_POLICY, "Neither a policy file nor a policy URL was given.");
			}
			try {
				return new Policy(new String(data, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw error(ErrorCodes.ERROR_NO_POLICY, "The policy cannot be read: " + e);
			}
		}

		private static byte[] readAll(InputStream in) throws IOException
		{
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		}

		Format format(String name) throws VeExceptionNative
		{
			Format format = policy.formats.get(name);
			if (format == null) {
				throw error(ErrorCodes.ERROR_UNRECOGNIZED_PREDEFINED_FORMAT, "The policy has no format " + name + ".");
			}
			return format;
		}

		/** The first credential given is checked: shared secret, username, client certificate, token. */
		void checkCredentials(String sharedSecret, String username, String password, String clientCertificatePath,
				String clientCertificatePassword, String authToken) throws VeExceptionNative
		{
			Policy p = policy;
			if (!Util.isNullOrEmpty(sharedSecret)) {
				if (!sharedSecret.equals(p.sharedSecret)) {
					throw error(ErrorCodes.ERROR_AUTHORIZATION_DENIED, "The shared secret was refused.");
				}
			} else if (!Util.isNullOrEmpty(username)) {
				if (password == null || !password.equals(p.users.get(username))) {
					throw error(ErrorCodes.ERROR_AUTHORIZATION_DENIED, "The username or password was refused.");
				}
			} else if (!Util.isNullOrEmpty(clientCertificatePath)) {
				try (InputStream in = new FileInputStream(clientCertificatePath)) {
					KeyStore.getInstance("PKCS12").load(in, clientCertificatePassword == null ? null : clientCertificatePassword.toCharArray());
				} catch (Exception e) {
					throw error(ErrorCodes.ERROR_CLIENTCERT_INVALID_RESOURCE, "The client certificate cannot be opened: " + e);
				}
			} else if (Util.isNullOrEmpty(authToken)) {
				throw error(ErrorCodes.ERROR_INVALID_AUTH_ARGS, "No credential was given.");
			}
		}

		/** HMAC-SHA256 of the policy secret over the inputs; its first 16 bytes are an AES-128 key. */
		byte[] key(Object... inputs)
		{
			try {
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(policy.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
				for (Object input : inputs) {
					mac.update(String.valueOf(input == null ? "" : input).getBytes(StandardCharsets.UTF_8));
					mac.update((byte) 0);
				}
				return Arrays.copyOf(mac.doFinal(), 16);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
