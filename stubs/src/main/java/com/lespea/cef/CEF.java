/*
 * Stand-in for the CEF library's CEF class (no registry serves that library): one ArcSight Common Event Format line,
 * "CEF:0|vendor|product|version|signatureId|name|severity|extension", written from how SyslogOutput calls it.
 */
package com.lespea.cef;

public class CEF {
	private final String[] header;
	private final Extension extension;

	public CEF(String vendor, String product, String version, String signatureId, String name, int severity, Extension extension) {
		this.header = new String[] { vendor, product, version, signatureId, name, String.valueOf(severity) };
		this.extension = extension;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("CEF:0");
		for (String field : header) {
			out.append('|').append(field == null ? "" : field.replace("\\", "\\\\").replace("|", "\\|"));
		}
		return out.append('|').append(extension).toString();
	}
}
