package in.solrato.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

import org.junit.Test;

/** The patched stream skips through to the real end even when the wrapped skip() gives 0. */
public class CommonPatchInputStreamTest {

	@Test
	public void skipReadsOnWhereTheStreamSkipsNothing() throws Exception {
		InputStream stingy = new FilterInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6})) {
			@Override
			public long skip(long n) {
				return 0;
			}
		};
		InputStream in = new CommonPatchInputStream(stingy);
		assertEquals(4, in.skip(4));
		assertEquals(5, in.read());
		assertEquals(1, in.skip(10));
		assertEquals(-1, in.read());
	}
}
