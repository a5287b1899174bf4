/*
 * Holds a single identifier string in a public, mutable value field.
 */
package app.messaging;

public class Identifier
{
	public String value;

	public Identifier(String id)
	{
		super();
		this.value = id;
	}

}
