package com.brilabex.extensibility.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks the signature of an extension package zip (signed the way jars are, with
 * META-INF/*.SF and a signature block). Every entry is read in full, which makes the JDK compare
 * it with the digests of the signature files: an entry that was changed after signing fails.
 */
final class SignedValidator
{
	/**
	 * This only sets the read chunk size. The verification result does not depend on it.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * @param allowUnsigned true when the package may come unsigned (it declares no licence); a
	 *            signed package is still checked. When false, every file must be signed.
	 * @throws SecurityException when a digest does not match or a required signature is missing
	 */
	void verifyJar(String path, boolean allowUnsigned) throws IOException
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		// The second argument turns verification on. Without it, reading would compare no digests
		// and getCodeSigners would stay null.
		try (JarFile jarFile = new JarFile(path, true))
		{
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				try (InputStream is = jarFile.getInputStream(entry))
				{
					while (is.read(buffer, 0, buffer.length) != -1)
					{
						// reading to the end triggers the digest check
					}
				}
				// getCodeSigners is filled only after the entry has been read to the end, so this
				// check must follow the read loop.
				if (!allowUnsigned && !entry.isDirectory() && !isSignatureFile(entry.getName())
						&& (entry.getCodeSigners() == null || entry.getCodeSigners().length == 0))
				{
					throw new SecurityException(entry.getName() + " in " + path + " is not signed");
				}
			}
		}
	}

	private static boolean isSignatureFile(String name)
	{
		String upper = name.toUpperCase();
		// Signature files are not covered by a signature themselves, so they are exempt from the
		// signer check. Names are compared upper-cased.
		return upper.startsWith("META-INF/") && (upper.equals("META-INF/MANIFEST.MF") || upper.endsWith(".SF")
				|| upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC") || upper.startsWith("META-INF/SIG-"));
	}
}
