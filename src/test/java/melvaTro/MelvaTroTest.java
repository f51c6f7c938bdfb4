/*
 * Checks that MelvaTro.send rejects sending with an exact expiry error message, and that main
 * reports a failed mail test on standard output, never a successful one.
 */
package melvaTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 *
 * メール送信クラスのテスト（有効期限切れのため送信は拒否される）
 */
public class MelvaTroTest {

	@Test
	public void sendRefusesAfterValidDate() {
		Exception e = assertThrows(Exception.class, () -> MelvaTro.send(1, "test-recipient@shop.example",
				"送信者", "件名", "本文", 0));
		assertEquals("ERROR:クラスの有効期限(2025-09-25)切れ", e.getMessage());
	}

	@Test
	public void mainPrintsTestFailure() {
		PrintStream orgOut = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// UTF-8 with autoflush matches the charset used to decode the buffer, so the Japanese
		// markers compare correctly.
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			MelvaTro.main(new String[0]);
		} finally {
			// Restored in finally so later tests print to the real stream even if main throws.
			System.setOut(orgOut);
		}
		String out = buf.toString(StandardCharsets.UTF_8);
		assertTrue(out, out.startsWith("mail送信テスト開始"));
		// indexOf gives -1 for a missing marker, so this also fails when the failure marker is
		// absent.
		assertTrue(out, out.indexOf("mail送信テスト異常") > out.indexOf("mail送信テスト開始"));
		assertFalse(out, out.contains("mail送信テスト正常"));
	}
}
