/*
 * Groups push messages under a name and tag; getMessages returns the list originally passed in.
 */
package app.messaging;

import java.util.List;

public class PushBatch
{
	private String name;
	private String tag;
	private List<PushMessage> messages;
	
	public PushBatch(String name, String tag, List<PushMessage> messages)
	{
		this.name = name;
		this.tag = tag;
		this.messages = messages;
	}

	public List<PushMessage> getMessages(){
		return messages;
	}
}
