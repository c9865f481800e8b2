// Stand-in for the DIF report engine's generation options (format, language, private content, watermark, signature).
package pt.bratevex.dif.reporting.engine;

import pt.bratevex.dif.reporting.engine.types.ReportOutputFormat;

/**
 * Options of one {@link ReportTemplateManager#generate} call. The misspelt setters are the names the callers use.
 */
public class ReportGenerationConfig {

	private final ReportOutputFormat outputFormat;
	private final String language;
	private boolean includePrivateContent = false;
	private Long sizeLimitForPrivateContent;
	private String watermarkText;
	private String businessDigitalSignatureId;

	public ReportGenerationConfig(ReportOutputFormat outputFormat, String language)
	{
		this.outputFormat = outputFormat == null ? ReportOutputFormat.PDF : outputFormat;
		this.language = language;
	}

	public ReportOutputFormat getOutputFormat()
	{
		return outputFormat;
	}

	public String getLanguage()
	{
		return language;
	}

	public boolean isIncludePrivateContent()
	{
		return includePrivateContent;
	}

	public void setIncludePrivateContent(boolean includePrivateContent)
	{
		this.includePrivateContent = includePrivateContent;
	}

	/** @return the maximum number of characters of each private area's text, null for no limit */
	public Long getSizeLimitForPrivateContent()
	{
		return sizeLimitForPrivateContent;
	}

	public void setSizeLimitForPrivateContent(Long sizeLimitForPrivateContent)
	{
		this.sizeLimitForPrivateContent = sizeLimitForPrivateContent;
	}

	public String getWatermarkText()
	{
		return watermarkText;
	}

	public void setWatermakerText(String watermarkText)
	{
		this.watermarkText = watermarkText;
	}

	public String getBusinessDigitalSignatureId()
	{
		return businessDigitalSignatureId;
	}

	public void setBusinessDigitalSignaturId(String businessDigitalSignatureId)
	{
		this.businessDigitalSignatureId = businessDigitalSignatureId;
	}
}
