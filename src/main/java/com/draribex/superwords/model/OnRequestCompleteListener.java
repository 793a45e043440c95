/*
 * Callback for a finished request; complete passes the response on to the subclass's
 * onRequestComplete.
 */
package com.draribex.superwords.model;

public abstract class OnRequestCompleteListener<MessageType> {
	public abstract void onRequestComplete(MessageType response);
	
	public void complete(MessageType response){
		onRequestComplete(response);
	}
	
}
