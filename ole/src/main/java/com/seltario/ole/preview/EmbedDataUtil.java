/*
 * Loads classpath resources through this class, so a name without a leading slash resolves inside
 * this package. readBytes turns a missing resource into an IOException carrying its name.
 */
package com.seltario.ole.preview;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Reads the resources shipped with this library from the classpath.
 */
public class EmbedDataUtil {

	/** @return the resource as a stream, or null where there is none */
	public static InputStream loadResource(String name) {
		return EmbedDataUtil.class.getResourceAsStream(name);
	}

	public static byte[] readBytes(String name) throws IOException {
		// try-with-resources skips close on a null resource, so the null check inside runs before
		// anything is closed.
		try (InputStream in = loadResource(name)) {
			if (in == null) {
				throw new IOException(name);
			}
			return IOUtils.toByteArray(in);
		}
	}
}
