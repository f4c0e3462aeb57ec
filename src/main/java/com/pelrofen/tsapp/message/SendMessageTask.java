/*
 * Sends one fixed text card message, labelled with the given name, to the user id the server
 * returns for the given email; any server error is only printed and the thread ends.
 */
package com.pelrofen.tsapp.message;

import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.e.error.TianshuException;
import com.pelrofen.e.message.CardSendMessage;

class SendMessageTask implements Runnable {

	final MessageService service;
	final String name;
	final String email;

	SendMessageTask(MessageService service, String name, String email) {
		this.service = service;
		this.name = name;
		this.email = email;
	}

	@Override
	public void run() {
		CardSendMessage message = new CardSendMessage(0, 0L, "CamCard", "hello,here is a text message", name);

		try {
			String emailMd5 = email;
			String openId = EurekaClient.queryUserId(emailMd5);
			EurekaClient.sendMessage(openId, message);
		} catch (TianshuException e) {
			e.printStackTrace();
		}

	}

}
