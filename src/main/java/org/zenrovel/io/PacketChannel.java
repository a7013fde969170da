package org.zenrovel.io;

import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * A channel that exchanges data as separate packets.
 */
public interface PacketChannel extends Channel {
	/**
	 * @return a channel for reading the next packet
	 * @throws IOException if reading fails
	 */
	ReadableByteChannel readPacket() throws IOException;
	
	/**
	 * @return a channel for writing a new packet
	 * @throws IOException if writing fails
	 */
	WritableByteChannel writePacket()  throws IOException;
}
