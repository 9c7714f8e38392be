package in.solrato.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a network stream for BitmapFactory. A network stream's skip() may return 0 before the
 * end of the data, which makes the decoder stop early; here skip() then reads one byte instead,
 * so skipping only stops at the real end of the stream.
 */
public class CommonPatchInputStream extends FilterInputStream {

	public CommonPatchInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long total = 0L;
		while (total < n) {
			long skipped = in.skip(n - total);
			if (skipped == 0L) {
				// 1バイト読んで終端かどうかを確かめる
				if (read() < 0) {
					break;
				}
				skipped = 1L;
			}
			total += skipped;
		}
		return total;
	}
}
