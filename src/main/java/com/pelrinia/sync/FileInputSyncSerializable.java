package com.pelrinia.sync;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file to send, read from its stream in order, one chunk at a time.
 */
public class FileInputSyncSerializable implements SyncSerializable {
	public interface FileSendProcess {
		void onProcess(int percent);
	}

	private final SyncDescriptor mDescriptor;
	private final InputStream mInput;

	public FileInputSyncSerializable(SyncDescriptor descriptor, InputStream input) {
		mDescriptor = descriptor;
		mInput = input;
	}

	@Override
	public SyncDescriptor getDescriptor() {
		return mDescriptor;
	}

	@Override
	public int getLength() {
		return mDescriptor.length;
	}

	/** Chunks are read in order, so offset is the number of bytes read before. */
	@Override
	public byte[] getDatas(int offset, int length) {
		byte[] data = new byte[length];
		int read = 0;
		try {
			while (read < length) {
				int n = mInput.read(data, read, length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} catch (IOException e) {
			LogTag.Mgr.d("read failed at " + (offset + read) + ": " + e);
		}
		if (read < length) {
			byte[] part = new byte[read];
			System.arraycopy(data, 0, part, 0, read);
			return part;
		}
		return data;
	}
}
