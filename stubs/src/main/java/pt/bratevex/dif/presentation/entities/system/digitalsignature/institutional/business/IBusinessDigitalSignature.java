// Stand-in for the DIF institutional business digital signature (signs the published PDFs of an application).
package pt.bratevex.dif.presentation.entities.system.digitalsignature.institutional.business;

/**
 * Bound in IoC with its id (<code>binder.bind(IBusinessDigitalSignature.class, X.class).withId(id)</code>) and used by
 * {@link pt.bratevex.dif.reporting.engine.ReportTemplateManager#generate} for PDF_SIGNED.
 */
public interface IBusinessDigitalSignature {

	String getId();

	String getName();

	String getApplication() throws Exception;

	/** @return true when the signing device can sign */
	boolean getReadyToUse();

	/** @return the signed PDF */
	byte[] sign(byte[] pdf) throws Exception;
}
