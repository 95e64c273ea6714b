/*
 * Helpers that copy byte and character streams, read a whole stream into a String or byte array,
 * close a stream without throwing, and wrap an OutputStream so that each call runs under a lock.
 * The readToString overloads all end in copy(Reader, Writer, size) writing into a StringWriter;
 * readBytes goes through copyInt and copyCount into a ByteArrayOutputStream. Only closeQuietly and
 * SynchronizedOutputStream.close close anything; the copy and read methods leave their streams
 * open.
 */
package cn.uc.paysdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Stream util class | 针对流的操作类 
 */
public class StreamUtil {
	/**
	 * Byte copies use 8192 bytes; character copies default to half that, 4096 chars.
	 */
	private final static int bufferSize = 1024 * 8;
	
	public static OutputStream wrapSynchronized(OutputStream outputStream) {
		return new SynchronizedOutputStream(outputStream);
	}
	
	/**
	 * Passing one lock to several wrappers serializes writes across all of them.
	 */
	public static OutputStream wrapSynchronized(OutputStream outputStream, Object lock) {
		return new SynchronizedOutputStream(outputStream, lock);
	}
	
	public static String readToString(InputStream input) throws IOException {
		return readToString(input, null, -1);
	}

	public static String readToString(InputStream input, String encoding) throws IOException {
		return readToString(input, encoding, -1);
	}

	public static String readToString(InputStream input, String encoding, int size) throws IOException {
		// A null encoding falls back to the platform default charset.
		Reader reader = encoding == null ? new InputStreamReader(input) : new InputStreamReader(input, encoding);
		return readToString(reader, size);
	}
	
	public static String readToString(Reader reader) throws IOException {
		return readToString(reader, -1);
	}
	
	/**
	 * Size sets the buffer length, not a limit on how much is read; -1 selects the default.
	 */
	public static String readToString(Reader reader, int size) throws IOException {
		StringWriter writer = new StringWriter();
		copy(reader, writer, size);
		return writer.toString();
	}
	
	//Close stream quietly | 安静的关闭流（不报异常）
	public static void closeQuietly(Closeable closeable) {
		// A null argument is ignored; a failed close is printed, not thrown.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void copy(InputStream input, OutputStream output) throws IOException {
		copy(input, output, -1);
	}
	
	public static void copy(InputStream input, OutputStream output, int size) throws IOException {
		// The loop continues while read returns 0 or more, and stops only at end of stream (-1).
		byte buffer[] = new byte[size == -1 ? bufferSize : size];
		int read = -1;
		while ((read = input.read(buffer)) >= 0) {
			output.write(buffer, 0, read);
		}
	}
	
	public static void copy(Reader input, Writer output) throws IOException {
		copy(input, output, -1);
	}
	
	public static void copy(Reader input, Writer output, int size) throws IOException {
		char buffer[] = new char[size == -1 ? bufferSize / 2 : size];
		int read = -1;
		while ((read = input.read(buffer)) >= 0) {
			output.write(buffer, 0, read);
		}
	}
	
	public static int copyInt(InputStream input, OutputStream output) throws IOException {
		long count = copyCount (input, output);
		// All bytes are still copied; only the returned count becomes -1 when it exceeds
		// Integer.MAX_VALUE.
		return count > Integer.MAX_VALUE ? -1 : (int) count;
	}
	
	public static long copyCount(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[bufferSize];
		long count = 0;
		for (int n = 0; -1 != (n = input.read(buffer)); ) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
	
	//Read stream into byte array | 将输入流读取进字节数组中 
	public static byte[] readBytes(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The copied count is discarded; the array's length already carries it.
		copyInt(input, output);
		return output.toByteArray();
	}
	
	//Synchronized the output stream | 输出流同步包装类 
	private static class SynchronizedOutputStream extends OutputStream {
		private OutputStream target;
		private Object lock;
		
		/**
		 * Locking on the target itself means callers that synchronize on the wrapped stream share
		 * the same lock.
		 */
		SynchronizedOutputStream(OutputStream target) {
			this(target, target);
		}
		
		SynchronizedOutputStream(OutputStream target, Object lock) {
			this.target = target;
			this.lock = lock;
		}
		
		@Override public void close() throws IOException {
			// Every call on target goes through the same lock, so concurrent writes and close
			// never interleave inside one call.
			synchronized (lock) {
				target.close();
			}
		}
		@Override public void flush() throws IOException {
			synchronized (lock) {
				target.flush();
			}
		}
		@Override public void write(int oneByte) throws IOException {
			synchronized (lock) {
				target.write(oneByte);
			}
		}
		@Override public void write(byte[] buffer) throws IOException {
			synchronized (lock) {
				target.write(buffer);
			}
		}
		@Override public void write(byte[] buffer, int offset, int count) throws IOException {
			synchronized (lock) {
				target.write(buffer, offset, count);
			}
		}
	}
}
