// Stand-in for the DIF report engine's rendered area: the instance area and its final content.
package pt.bratevex.dif.reporting.engine;

import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;

public class ReportAreaResult {

	private final ReportInstanceArea area;
	private final String areaContent;

	public ReportAreaResult(ReportInstanceArea area, String areaContent)
	{
		this.area = area;
		this.areaContent = areaContent;
	}

	public ReportInstanceArea getArea()
	{
		return area;
	}

	/** @return the rendered content (HTML) */
	public String getAreaContent()
	{
		return areaContent;
	}
}
