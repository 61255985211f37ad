/*
 * Declares listening on a channel by device address and UUID, and sending a clear message.
 */
package com.pelrinia.sync;

import java.util.UUID;

public interface RemoteChannelManagerService
{
	public boolean listenChannel(String address, UUID uuid);
	public void sendClearMessage();
}
