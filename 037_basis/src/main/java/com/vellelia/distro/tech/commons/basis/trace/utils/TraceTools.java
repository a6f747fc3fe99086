/*
 * Generates 16-character random ids drawn from digits and lowercase letters, and builds a cost tag
 * that lists every threshold a millisecond duration has passed.
 */
package com.vellelia.distro.tech.commons.basis.trace.utils;

import com.aventrix.jnanoid.jnanoid.NanoIdUtils;

public class TraceTools {

	private static final int ID_SIZE = 16;
	private static final char[] ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

	public static String createNanoId() {
		return NanoIdUtils.randomNanoId(NanoIdUtils.DEFAULT_NUMBER_GENERATOR, ALPHABET, ID_SIZE);
	}

	/**
	 * 根据耗时(毫秒)生成耗时级别标记, 超过1秒后按 1/2/5 x 10^n 秒逐级追加
	 */
	public static String calcConsumeLevel(long consumeTime) {
		StringBuilder sb = new StringBuilder();

		sb.append(consumeTime).append("ms");

		if (consumeTime > 100L) {
			sb.append("/TimeCostLevel100ms");
		}
		if (consumeTime > 200L) {
			sb.append("200ms");
		}
		if (consumeTime > 500L) {
			sb.append("500ms");
		}
		// Above one second the value is cut to whole seconds before scaling; for example, 2500
		// becomes 2, so the tag ends in 500ms1s2s.
		if (consumeTime > 1000L) {
			consumeTime = consumeTime / 1000L;

			int mathpower = 0;
			calcConsumeLevelbyAlgorism(sb, mathpower, consumeTime);
		}

		return sb.toString();
	}

	private static void calcConsumeLevelbyAlgorism(StringBuilder sb, int mathpower, long consumeTime) {
		if (consumeTime >= 1L) {
			sb.append(Math.round(Math.pow(10, mathpower))).append("s");
		}
		if (consumeTime >= 2L) {
			sb.append(2L * Math.round(Math.pow(10, mathpower))).append("s");
		}
		if (consumeTime >= 5L) {
			sb.append(5L * Math.round(Math.pow(10, mathpower))).append("s");
		}
		// Each pass checks 1, 2 and 5 times 10^mathpower seconds, then divides by ten; for
		// example, 20 seconds appends 1s2s5s and then 10s20s.
		consumeTime = consumeTime / 10L;
		if (consumeTime >= 1L) {
			mathpower = mathpower + 1;
			calcConsumeLevelbyAlgorism(sb, mathpower, consumeTime);
		}
	}
}
