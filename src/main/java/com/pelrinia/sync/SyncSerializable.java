/*
 * Describes sync data by descriptor and total length, read back in byte slices.
 */
package com.pelrinia.sync;

public interface SyncSerializable {
	public SyncDescriptor getDescriptor();
	public int getLength();
	public byte[] getDatas(int offset, int length);
}
