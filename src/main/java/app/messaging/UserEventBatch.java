/*
 * Groups user tag events under an id, label and token, storing the given list reference directly.
 */
package app.messaging;

import java.util.List;

public class UserEventBatch
{
	private final String id;
	private final String label;
	private final String token;

	private final List<UserTag> events;
	
	public UserEventBatch(String id, String label, String token, List<UserTag> events)
	{
		this.id = id;
		this.label = label;
		this.token = token;
		this.events = events;
	}
}
