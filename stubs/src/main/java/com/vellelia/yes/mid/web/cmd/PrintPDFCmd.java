/*
 * Stand-in (stubs/) for the Yigo platform's report printing to PDF. The platform's report renderer is
 * not rebuilt: the stand-in writes a one-page PDF listing the call's arguments (formKey, oid, ...)
 * into the web app folder ("pdf/<uuid>.pdf") and returns that path relative to SvrInfo.getWebappPath().
 */
package com.vellelia.yes.mid.web.cmd;

import com.vellelia.yes.common.struct.StringHashMap;
import com.vellelia.yes.mid.base.SvrInfo;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PrintPDFCmd {
	private final StringHashMap<Object> arguments = new StringHashMap<>();

	public void dealArguments(DefaultContext context, StringHashMap<Object> args) {
		arguments.putAll(args);
	}

	public Object doCmd(DefaultContext context) throws Throwable {
		StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL");
		for (Map.Entry<String, Object> en : arguments.entrySet()) {
			String line = (en.getKey() + " = " + en.getValue()).replaceAll("[^\\x20-\\x7E]", "?").replaceAll("([()\\\\])", "\\\\$1");
			text.append(" (").append(line).append(") '");
		}
		text.append(" ET");
		String path = "pdf/" + UUID.randomUUID() + ".pdf";
		File file = new File(SvrInfo.getWebappPath(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), pdf(text.toString()));
		return path;
	}

	private static byte[] pdf(String content) {
		List<String> objects = new ArrayList<>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>");
		objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objects.size(); i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}
		int xrefAt = out.size();
		write(out, xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefAt + "\n%%EOF\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}
}
