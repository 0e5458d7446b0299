/*
 * Stand-in for the TM host's emoji helper: each emoji (and '&amp;') is written as "&amp;#code;" for
 * storage, and read back.
 */
package org.bravibex.tm.domain.helper;

import java.util.List;
import java.util.regex.Pattern;

public final class EmojiStringHelper {

	private static final Pattern ENCODED = Pattern.compile("&#(\\d+);");

	private EmojiStringHelper() {
	}

	public static List<String> findAndEncodeStringsWithEmoji(List<String> values) {
		return values.stream().map(EmojiStringHelper::encode).toList();
	}

	public static List<String> findAndDecodeStringsWithEmoji(List<String> values) {
		return values.stream()
			.map(value -> ENCODED.matcher(value).replaceAll(match -> Character.toString(Integer.parseInt(match.group(1)))))
			.toList();
	}

	private static String encode(String value) {
		StringBuilder encoded = new StringBuilder();
		value.codePoints().forEach(codePoint -> {
			if (codePoint == '&' || Character.isSupplementaryCodePoint(codePoint)) {
				encoded.append("&#").append(codePoint).append(';');
			} else {
				encoded.appendCodePoint(codePoint);
			}
		});
		return encoded.toString();
	}
}
