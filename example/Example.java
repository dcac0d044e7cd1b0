/*
 * Runs a command-line demonstration: it builds one library context from the policy file given as
 * the first argument, then uses it to make an FPE object for the format named in the third
 * argument and an EMES-mode AES object, both authorised by the shared secret in the second
 * argument. Each remaining argument is protected and accessed with both objects, and its SHA-256
 * digest is printed. A VeException ends the loop, prints the message and native code, and sets
 * exit status 1. The finally block always frees the context.
 */
import java.nio.charset.StandardCharsets;

import com.renralia.securedata.enterprise.AES;
import com.renralia.securedata.enterprise.FPE;
import com.renralia.securedata.enterprise.LibraryContext;
import com.renralia.securedata.enterprise.VeException;

/**
 * Protects and accesses each value with FPE and AES and prints its SHA-256 digest, under a policy.
 * Usage: Example policy-file shared-secret fpe-format value [value ...]
 */
public class Example
{
	public static void main(String[] args)
	{
		// Fewer than four arguments means no value to process, so usage is printed and the exit
		// status is 2.
		if (args.length < 4) {
			System.err.println("Usage: Example policy-file shared-secret fpe-format value [value ...]");
			System.exit(2);
		}
		int status = 0;
		LibraryContext context = null;
		try {
			// The context must exist first, because both crypto builders are obtained from it.
			context = new LibraryContext.Builder().setPolicyFilePath(args[0]).build();
			FPE fpe = context.getFPEBuilder(args[2]).setSharedSecret(args[1]).build();
			AES aes = context.getAESBuilder().setEMES().setSharedSecret(args[1]).build();
			for (int i = 3; i < args.length; i++) {
				// AES and the digest work on UTF-8 bytes, while FPE takes the String itself.
				byte[] value = args[i].getBytes(StandardCharsets.UTF_8);
				String ciphertext = fpe.protect(args[i]);
				byte[] aesCiphertext = aes.protect(value);
				System.out.println(args[i]);
				System.out.println("  FPE protected: " + ciphertext);
				System.out.println("  FPE accessed:  " + fpe.access(ciphertext));
				System.out.println("  AES (EMES):    " + aesCiphertext.length + " bytes, accessed: "
						+ new String(aes.access(aesCiphertext), StandardCharsets.UTF_8));
				System.out.println("  SHA-256:       " + hex(context.getDigestSHA256(value)));
			}
			fpe.delete();
			aes.delete();
		} catch (VeException e) {
			System.err.println("Error: " + e.getMessage() + " (code " + e.getErrorCode() + ")");
			status = 1;
		} finally {
			// The context stays null if build threw, so it is freed only when it was created.
			if (context != null) {
				context.delete();
			}
		}
		System.exit(status);
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			// A negative byte is printed unsigned in two digits, so (byte) -1 gives "ff" and 10
			// gives "0a".
			s.append(String.format("%02x", b));
		}
		return s.toString();
	}
}
