package mellevex.jsputil;

/** An object that writes itself as JSON. */
public interface JsonObject
{
	String toJSON();
}
