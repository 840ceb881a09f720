/*
 * Cleans or checks single-line quest HUD text against a 32-code-point limit. sanitizeForRuntime
 * never throws: it collapses whitespace, falls back to a default, truncates with an ellipsis and
 * reports any change to a warning sink. requireValid instead throws on blank, multi-line or
 * overlong text. Localized wire strings, as judged by QuestMarkerText.isLocalizedWire, bypass the
 * length limit in both paths.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;

import java.util.function.Consumer;

/** Normalizes text placed on the fixed-size on-screen quest panel. */
public final class QuestHudTextPolicy {
	public static final int MAX_CODE_POINTS = 32;

	private QuestHudTextPolicy() {
	}

	/** Substitute invalid runtime text rather than losing an otherwise usable quest. */
	public static String sanitizeForRuntime(
		final String text,
		final String fallback,
		final String field
	) {
		return sanitizeForRuntime(text, fallback, field, warning -> MegaCore.LOGGER.warn("{}", warning));
	}

	/**
	 * Takes the warning sink as a parameter so the public overload can route warnings to the
	 * logger.
	 */
	static String sanitizeForRuntime(
		final String text,
		final String fallback,
		final String field,
		final Consumer<String> warningSink
	) {
		String normalizedFallback = normalizeSingleLine(fallback);
		if (normalizedFallback.isBlank()) {
			// A blank fallback is itself replaced, so the result is never blank.
			normalizedFallback = "@megacore.translate:quest.megacore.default.title";
		}
		String normalized = normalizeSingleLine(text);
		if (normalized.isBlank()) {
			normalized = normalizedFallback;
		}
		final String safe = QuestMarkerText.isLocalizedWire(normalized)
			? normalized
			: truncate(normalized);
		final String original = text == null ? "<null>" : text;
		// Compares against the raw input, so even stripping surrounding spaces produces a warning.
		if (!safe.equals(original)) {
			warningSink.accept(
				"Sanitized quest HUD text " + field + " so its quest remains loadable: "
					+ "'" + preview(original) + "' -> '" + safe + "'"
			);
		}
		return safe;
	}

	/**
	 * Unlike the runtime path, only outer whitespace is stripped and interior spacing is kept; a
	 * 33-code-point line throws.
	 */
	public static String requireValid(final String text, final String field) {
		if (text == null || text.isBlank()) {
			throw new IllegalArgumentException(field + " must not be blank");
		}
		final String singleLine = text.strip();
		if (singleLine.indexOf('\n') >= 0 || singleLine.indexOf('\r') >= 0) {
			throw new IllegalArgumentException(field + " must be a single line");
		}
		if (QuestMarkerText.isLocalizedWire(singleLine)) {
			return singleLine;
		}
		final int length = singleLine.codePointCount(0, singleLine.length());
		if (length > MAX_CODE_POINTS) {
			throw new IllegalArgumentException(field + " exceeds " + MAX_CODE_POINTS + " code points: " + singleLine);
		}
		return singleLine;
	}

	private static String normalizeSingleLine(final String text) {
		// Any whitespace run, newlines included, becomes one space, so the result is always a
		// single line.
		return text == null ? "" : text.strip().replaceAll("\\s+", " ");
	}

	private static String truncate(final String text) {
		final int length = text.codePointCount(0, text.length());
		if (length <= MAX_CODE_POINTS) {
			return text;
		}
		final int bodyLength = MAX_CODE_POINTS - 1;
		final int end = text.offsetByCodePoints(0, bodyLength);
		// Example: 40 code points keep the first 31, trailing spaces are stripped, and "…" is
		// appended, giving at most 32.
		return text.substring(0, end).stripTrailing() + "…";
	}

	private static String preview(final String text) {
		// Log-only preview capped at 96 code points, with line breaks turned into spaces.
		final int maxPreviewCodePoints = 96;
		final int length = text.codePointCount(0, text.length());
		if (length <= maxPreviewCodePoints) {
			return text.replace('\n', ' ').replace('\r', ' ');
		}
		final int end = text.offsetByCodePoints(0, maxPreviewCodePoints - 1);
		return text.substring(0, end).replace('\n', ' ').replace('\r', ' ') + "…";
	}
}
