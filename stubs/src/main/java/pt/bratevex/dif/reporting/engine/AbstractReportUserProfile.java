// Stand-in for the DIF report engine's base user profile: an id and a description.
package pt.bratevex.dif.reporting.engine;

public abstract class AbstractReportUserProfile implements IReportUserProfile {

	private String id;
	private String description;

	@Override
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
