/*
 * Groups a list of impressions under an id, label and token; the list reference is stored as
 * passed, not copied.
 */
package app.messaging;

import java.util.List;

public class ImpressionBatch
{
	private final String id;
	private final String label;
	private final String token;

	private final List<Impression> impressions;
	
	public ImpressionBatch(String id, String label, String token, List<Impression> impressions)
	{
		this.id = id;
		this.label = label;
		this.token = token;
		this.impressions = impressions;
	}
}
