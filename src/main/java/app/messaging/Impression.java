/*
 * Records one impression name with an optional value and the time it happened.
 */
package app.messaging;

public class Impression
{
	private String timestamp;
	private String impression;
	private String value;
	
	public Impression(long timestamp, String impression)
	{
		setFields(timestamp, impression, null);
	}
	
	public Impression(long timestamp, String impression, String value)
	{
		setFields(timestamp, impression, value);
	}
	
	private void setFields(long timestamp, String impression, String value)
	{
		// The long timestamp is kept as its decimal text, so 42 becomes "42"; the two-argument
		// constructor leaves value null.
		this.timestamp = String.valueOf(timestamp);
		this.impression = impression;
		this.value = value;
	}
	
	@Override
	public String toString()
	{
		return "timestamp: " + timestamp + "; impression: " + impression + "; value: " + value;
	}
}
