/*
 * Stand-in for the CEF library's Extension class (no registry serves that library): the key=value part of a CEF
 * line, written from how SyslogOutput calls it.
 */
package com.lespea.cef;

import java.util.Map;
import java.util.TreeMap;

public class Extension {
	private final Map<String, String> fields;

	public Extension(Map<String, String> fields) {
		this.fields = new TreeMap<>(fields);
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (out.length() > 0) {
				out.append(' ');
			}
			String value = field.getValue().replace("\\", "\\\\").replace("=", "\\=").replace("\r", "\\r").replace("\n", "\\n");
			out.append(field.getKey()).append('=').append(value);
		}
		return out.toString();
	}
}
