/*
 * Checks that JSONUtil.stringify escapes backslash, line break and quotes inside a string value,
 * and lays out the object with line breaks and tab indentation.
 */
package de.evbenia.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONUtilTest {

	@Test
	void backslashAndLineBreakInStringAreEscaped() {
		assertEquals("{\n\t\"text\":\"C:\\\\dir\\nnext \\\"x\\\"\"\n}", JSONUtil.stringify(Map.of("text", "C:\\dir\nnext \"x\"")));
	}
}
