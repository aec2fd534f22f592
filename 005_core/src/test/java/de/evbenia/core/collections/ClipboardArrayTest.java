/*
 * Checks how ClipboardArray.fill splits tab-separated text into rows and cells.
 */
package de.evbenia.core.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.utils.StringUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClipboardArrayTest {

	@Test
	void windowsLineBreaksMakeOneRowEach() {
		ClipboardArray cb = new ClipboardArray();
		// CRLF ends a row except inside quotes, where the cell keeps it; the widest row has two
		// cells, so the width is 2.
		cb.fill("a\tb\r\n\"c\r\nd\"\te\r\n", 0, 0);
		assertEquals(List.of(List.of("a", "b"), List.of("c" + StringUtil.CRLF + "d", "e")), cb.getLines());
		assertEquals(2, cb.cbWidth);
	}

	@Test
	void widthLimitDropsTrailingSeparatorsAndKeepsEmptyRows() {
		ClipboardArray cb = new ClipboardArray();
		// With a width limit of 2 the trailing tab adds no third cell, and the empty line stays a
		// row holding one empty cell.
		cb.fill("a\tb\t\n\nc\td\t\n", 2, 0);
		assertEquals(List.of(List.of("a", "b"), List.of(""), List.of("c", "d")), cb.getLines());
	}
}
