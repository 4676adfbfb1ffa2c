package kd.isc.iscb.util.io;

/**
 * reads objects one at a time; read() gives null at the end
 */
public interface ObjectReader<T> {

	T read();

	void close();
}
