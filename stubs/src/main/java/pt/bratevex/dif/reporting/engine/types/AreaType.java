// Stand-in for the DIF report engine's area types: how an area's content is rendered.
package pt.bratevex.dif.reporting.engine.types;

/**
 * Kind of a report area. The database keeps {@link #getDBRepresentation()}.
 */
public enum AreaType {

	/** Content is HTML written by the user. */
	HTML("HTML"),
	/** Content is a FreeMarker template filled with the context's variables and the area's SQL rows. */
	FREE_MARKER("FREEMARKER"),
	/** Content describes a chart (rendered as its text). */
	CHART("CHART");

	private final String dbRepresentation;

	private AreaType(String dbRepresentation)
	{
		this.dbRepresentation = dbRepresentation;
	}

	public String getDBRepresentation()
	{
		return dbRepresentation;
	}

	/** @return the type stored as <code>dbType</code>, or null */
	public static AreaType fromDBRepresentation(String dbType)
	{
		if (dbType != null)
			for (AreaType type: values())
				if (type.dbRepresentation.equalsIgnoreCase(dbType.trim()) || type.name().equalsIgnoreCase(dbType.trim()))
					return type;

		return null;
	}

	public static boolean isHTML(String dbType)
	{
		return fromDBRepresentation(dbType) == HTML;
	}

	public static boolean isFreeMarker(String dbType)
	{
		return fromDBRepresentation(dbType) == FREE_MARKER;
	}

	public static boolean isChart(String dbType)
	{
		return fromDBRepresentation(dbType) == CHART;
	}
}
