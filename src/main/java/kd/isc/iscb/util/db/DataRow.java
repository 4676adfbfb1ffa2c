package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;

/**
 * one row, keyed by column label in lower case
 */
public class DataRow extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
