/*
 * Unit tests that pin down exact byte encodings: BER length forms, minimal-width integer values,
 * nested templates and tag lookup at any depth, rejection of malformed input, command frames with
 * a trailing XOR byte, and hex conversion both ways. Each test builds bytes, compares their hex
 * with a fixed string and, where it can, parses them back.
 */
package unnamed;

import static org.junit.Assert.*;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.errorHandling.TLVParseException;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The TLV and framing rules that every answer and command rests on. */
public class TlvTest {

	@Test
	public void berLengthsRoundTrip() throws TLVParseException {
		// Each length sits on one side of a boundary between the one-, two- and three-byte length
		// forms.
		for (int length : new int[] {0, 0x7F, 0x80, 0xFF, 0x100, 0x3200}) {
			byte[] encoded = eq.a(dj.bx, new byte[length]).b();
			// Dropping the last `length` bytes leaves only the tag and length field, so the value
			// bytes do not enter the comparison.
			String head = ISOUtil.hexString(encoded, 0, encoded.length - length);
			// Below 0x80 the length is one byte, up to 0xFF it is 81 plus one byte, and above that
			// it is 82 plus two bytes. For example, 0x3200 gives DF810B823200.
			assertEquals(length < 0x80 ? "DF810B" + String.format("%02X", length)
					: length <= 0xFF ? "DF810B81" + String.format("%02X", length)
					: "DF810B82" + String.format("%04X", length), head);
			eq parsed = eq.a(encoded);
			assertEquals("DF810B", parsed.a().b());
			assertEquals(length, parsed.f().length);
		}
	}

	@Test
	public void intValuesTakeTheBytesTheyNeed() {
		assertEquals("9C0100", ISOUtil.hexString(eq.a(dj.O, 0).b()));
		assertEquals("DF810A0164", ISOUtil.hexString(eq.a(dj.bw, 100).b()));
		assertEquals("DF8113020100", ISOUtil.hexString(eq.a(dj.bX, 256).b()));
	}

	@Test
	public void templatesNestAndTagsAreFoundAtAnyDepth() throws TLVParseException {
		byte[] encoded = eq.a(dj.c, Arrays.asList(eq.a(dj.ao, "3132"),
				eq.a(dj.bh, Arrays.asList(eq.a(dj.aY, "41"), eq.a(dj.ba, "31"))))).b();
		// The outer length 0F counts the 5 bytes of 9F1E023132 plus the 10 bytes of
		// ED08DF0D0141DF0E0131.
		assertEquals("E10F9F1E023132ED08DF0D0141DF0E0131", ISOUtil.hexString(encoded));
		List<eq> parsed = eq.a(encoded, true);
		assertEquals(1, parsed.size());
		assertTrue(parsed.get(0) instanceof er);
		eq software = parsed.get(0).g().get(1);
		assertTrue(software instanceof er);
		assertEquals(Arrays.asList("DF0D:41", "DF0E:31"), Arrays.asList(software.g().get(0).toString(),
				software.g().get(1).toString()));
		assertEquals("31", ((er) parsed.get(0)).a(dj.ba).d());
		assertEquals("3132", eq.a(parsed, dj.ao).d());
		assertNull(eq.a(parsed, dj.bX));
		assertFalse(eq.a(encoded, false).get(0) instanceof er);
	}

	@Test
	public void malformedInputIsRefused() {
		// A case fails with its own string as the message if parsing succeeds instead of throwing.
		for (String bad : new String[] {"9F", "DF81", "9F0203AABB", "5F2A8101", "5F2A83000001AA", "5F2A80"}) {
			try {
				eq.a(ISOUtil.hex2byte(bad), true);
				fail(bad);
			} catch (TLVParseException expected) {
			}
		}
	}

	@Test
	public void commandsAreFramedWithTheirLrc() {
		// The last byte is the XOR of every earlier byte: 01^00^04^D0^62^00^00 = B7. The length 04
		// counts only the bytes between it and that check byte.
		assertEquals("010004D0620000B7", ISOUtil.hexString(dg.e().a()));
		assertEquals("010007D2010000024869F6", ISOUtil.hexString(dg.a("Hi".getBytes()).a()));
		byte[] read = dg.a(0x1234, 0xFC).a();
		assertEquals("01000A00B000000500001234FC64", ISOUtil.hexString(read));
		assertEquals("log_request: " + ISOUtil.hexString(read), dg.b.get(0).toString());
	}

	@Test
	public void hexBothWays() {
		byte[] bytes = ISOUtil.hex2byte("00ff7F80");
		// Lower-case input is accepted, and the output below is upper case.
		assertArrayEquals(new byte[] {0, -1, 0x7F, -128}, bytes);
		assertEquals("00FF7F80", ISOUtil.hexString(bytes));
		assertEquals("FF7F", ISOUtil.hexString(bytes, 1, 2));
	}
}
