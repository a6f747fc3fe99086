/*
 * Stand-in (stubs/) for the Yigo platform's mid-tier formula evaluator (DefaultContext.getMidParser()).
 * It evaluates one expression: a literal ('text' or "text", a number, true, false, null) or a call
 * Name(arg, ...) of a function registered in MidFunctionImplMap, whose arguments are expressions again.
 * Nothing else of the formula language is understood.
 */
package com.vellelia.yigo.mid.parser;

import com.vellelia.yes.mid.parser.MidFunctionImplMap;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MidParser {
	private final DefaultContext context;
	private String text;
	private int pos;

	public MidParser(DefaultContext context) {
		this.context = context;
	}

	/**
	 * @param scope not used by the stand-in (one scope only)
	 */
	public Object eval(int scope, String formula) throws Throwable {
		this.text = formula;
		this.pos = 0;
		Object result = expr();
		skipSpaces();
		if (pos < text.length()) {
			throw error("多余的内容");
		}
		return result;
	}

	private Object expr() throws Throwable {
		skipSpaces();
		if (pos >= text.length()) {
			throw error("缺少表达式");
		}
		char c = text.charAt(pos);
		if (c == '\'' || c == '"') {
			return string(c);
		}
		if (Character.isDigit(c) || c == '-' || c == '+') {
			int start = pos++;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			BigDecimal n = new BigDecimal(text.substring(start, pos));
			return n.scale() <= 0 && n.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0 ? (Object) n.intValue() : n;
		}
		if (!Character.isJavaIdentifierStart(c)) {
			throw error("无法识别的字符 '" + c + "'");
		}
		int start = pos;
		while (pos < text.length() && (Character.isJavaIdentifierPart(text.charAt(pos)) || text.charAt(pos) == '.')) {
			pos++;
		}
		String name = text.substring(start, pos);
		skipSpaces();
		if (pos >= text.length() || text.charAt(pos) != '(') {
			if ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) {
				return Boolean.valueOf(name.toLowerCase());
			}
			if ("null".equalsIgnoreCase(name)) {
				return null;
			}
			throw error("未知的标识 '" + name + "'");
		}
		pos++;
		List<Object> args = new ArrayList<>();
		skipSpaces();
		if (pos < text.length() && text.charAt(pos) == ')') {
			pos++;
		} else {
			while (true) {
				args.add(expr());
				skipSpaces();
				if (pos >= text.length()) {
					throw error("缺少 ')'");
				}
				char d = text.charAt(pos++);
				if (d == ')') {
					break;
				}
				if (d != ',') {
					throw error("应为 ',' 或 ')'");
				}
			}
		}
		IMidFunctionImpl impl = MidFunctionImplMap.getMidInstance().getFunction(name);
		if (null == impl) {
			throw new IllegalArgumentException("未定义的函数: " + name);
		}
		return impl.evaluate(context, name, args.toArray());
	}

	private String string(char quote) {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == quote) {
				return sb.toString();
			}
			if (c == '\\' && pos < text.length()) {
				c = text.charAt(pos++);
			}
			sb.append(c);
		}
		throw error("字符串未结束");
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private IllegalArgumentException error(String msg) {
		return new IllegalArgumentException("公式错误(位置 " + pos + "): " + msg + " - " + text);
	}
}
