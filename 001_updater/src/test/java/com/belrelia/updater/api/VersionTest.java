/*
 * Pins down the contract of Version by example. Parsing trims spaces and reads missing parts as
 * zero, and equality, hashing and ordering ignore trailing zeros. Comparison goes part by part as
 * numbers. Malformed text is refused with IllegalArgumentException, and null with
 * NullPointerException.
 */
package com.belrelia.updater.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class VersionTest {

	@Test
	public void textFormParsesAndPrintsBack() {
		assertEquals("2.2.0.1", new Version(" 2.2.0.1 ").toString());
		assertEquals("3.1.0", new Version("3.1.0").toString());
		assertEquals("1.2.3.4.5", new Version(1, 2, 3, 4, 5).toString());
		// toStringv2 pads each part to two digits and prints three parts, and that output parses
		// back to an equal version.
		assertEquals("03.01.00", new Version("3.1").toStringv2());
		assertEquals(new Version("3.1.0"), new Version(new Version("3.1").toStringv2()));
		assertEquals(new Version(1, 0, 0, 0, 0), new Version("1"));
		assertEquals(new Version("1.0").hashCode(), new Version("1.0.0.0").hashCode());
	}

	@Test
	public void versionsCompareNumerically() {
		// Numeric, not textual: 10 beats 9 in the second part.
		assertTrue(new Version("1.10.0").isNewer(new Version("1.9.9")));
		assertFalse(new Version("1.9.9").isNewer(new Version("1.10.0")));
		assertTrue(new Version("1.0.0.0.1").compareTo(new Version("1.0")) > 0);
		assertEquals(0, new Version("2.0").compareTo(new Version(2, 0, 0, 0, 0)));
		assertFalse(new Version("2.0").isNewer(new Version("2.0.0")));
	}

	@Test
	public void badTextIsRefused() {
		// Refused cases: empty text, an empty part, letters, six parts, a negative part, a
		// trailing dot and an out-of-range number.
		for (String text : new String[] { "", "1..2", "a.b", "1.2.3.4.5.6", "-1.0", "1.0.", "99999999999" }) {
			try {
				new Version(text);
				fail("accepted '" + text + "'");
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			new Version((String) null);
			fail("accepted null");
		} catch (NullPointerException expected) {
		}
	}
}
