package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.pcsf.datatransport.SessionHandler;

import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.event.ChannelEvent;
import org.beepcore.beep.core.event.ChannelListener;

/**
 * This implements the BEEP channel listener to determine if the channel has been started or closed.
 *
 */
public class BeepChannelListener implements ChannelListener {

	/**
	 * Reference to the parent SessionHandler
	 */
	private SessionHandler handler;
	
	protected BeepChannelListener(SessionHandler handler) {
		this.handler = handler;
	}

	public void channelStarted(ChannelEvent e) {
		Channel channel = (Channel) e.getSource();
		// Channels with no DataTransportChannelImpl attached are skipped, so the handler only
		// hears about channels this layer wrapped.
		if (channel.getAppData() == null) {
			return;
		}
		DataTransportChannelImpl chanImpl = (DataTransportChannelImpl) channel.getAppData();			
		handler.onChannelStarted(chanImpl);
	}

	public void channelClosed(ChannelEvent e) {
		Channel channel = (Channel) e.getSource();
		// Unlike channelStarted there is no null check, so the handler can receive null here.
		DataTransportChannelImpl chanImpl = (DataTransportChannelImpl) channel.getAppData();		
		handler.onChannelClosed(chanImpl);
	}

}
