/*
 * Checks a text manifest and collects the file entries listed after its KEEP: marker. The first
 * line must be PDD_MANIFEST and the second must start with VERSION:, or else a
 * ManifestParseException carrying the file, component name and version is thrown. I/O and parse
 * failures are logged and rethrown, while any other exception is logged and turned into an empty
 * set.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public class ManifestReader {

	private static final String TAG = "Vita.ManifestReader";

	private static final String FIRST_LINE = "PDD_MANIFEST";
	private static final String VERSION_LINE_PREFIX = "VERSION:";
	private static final String KEEP_LINE = "KEEP:";

	public static Set<String> readKeepFiles(File file, String compUniqueName, String version) throws IOException, ManifestParseException {
		BufferedReader reader = null;

		try {

			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

			String line = reader.readLine();
			if (line == null || !FIRST_LINE.equals(line.trim())) {
				// 首行必须是PDD_MANIFEST，否则校验不通过
				throw buildException("invalid first line of manifest", file, compUniqueName, version);
			}

			line = reader.readLine();
			if (line == null || !line.trim().startsWith(VERSION_LINE_PREFIX)) {
				// 只校验VERSION前缀，不校验版本内容
				throw buildException("invalid version line of manifest", file, compUniqueName, version);
			}

			Set<String> keepSet = new HashSet<>();

			// 读keep行，保留在keepSet中
			boolean isKeepMode = false;
			// Lines before the marker are ignored, and each line after it is kept untrimmed,
			// including blank or repeated KEEP: lines; for example, the lines foo, KEEP:, a/b and
			// an empty line give a set of a/b and the empty string.
			while ((line = reader.readLine()) != null) {
				if (!isKeepMode && KEEP_LINE.equals(line.trim())) {
					isKeepMode = true;
					continue;
				}

				if (isKeepMode) {
					keepSet.add(line);
				}
			}

			Logger.i(TAG, "readKeepFiles file size: " + keepSet.size());
			return keepSet;
		} catch (IOException | ManifestParseException ex) {
			Logger.e(TAG, SafeCalls.getMessage(ex), ex);
			throw ex;
		} catch (Exception ex) {
			Logger.e(TAG, SafeCalls.getMessage(ex), ex);
		} finally {
			IOUtils.closeQuietly(reader);
		}

		// Reached on an unexpected runtime failure; a valid manifest with no KEEP: section also yields an empty set,
		// so the two cases look the same to callers.
		return new HashSet<>(0);
	}

	/**
	 * Returns the exception rather than throwing it, so call sites read as throw
	 * buildException(...) and the compiler sees that control stops there.
	 */
	private static ManifestParseException buildException(String message, File file, String compUniqueName, String version) {
		ManifestParseException ex = new ManifestParseException(message);
		ex.manifestFile = file;
		ex.compUniqueName = compUniqueName;
		ex.compVersion = version;
		return ex;
	}

	public static class ManifestParseException extends Exception {

		public File manifestFile;
		public String compUniqueName;
		public String compVersion;

		public ManifestParseException(String message) {
			super(message);
		}
	}
}
