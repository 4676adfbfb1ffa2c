/*
 * Base64 text for binary column values, reached through a shared replaceable instance.
 */
package kd.isc.iscb.util.connector.server.e;

import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

/**
 * turns binary column values into Base64 text
 */
public class BinaryEncoder {

	public static final AtomicReference<BinaryEncoder> IMPL = new AtomicReference<>(new BinaryEncoder());

	public BinaryEncoder select() {
		return this;
	}

	/**
	 * Standard Base64 with padding: the bytes 01 02 become AQI=.
	 */
	public String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
