// Stand-in for the DIF base business digital signature: the signing device is a plain stand-in that leaves the PDF as it is.
package pt.bratevex.dif.presentation.entities.system.digitalsignature.institutional.business;

/**
 * Subclasses give the id, name and application. The stand-in device is always ready and returns the PDF unchanged.
 */
public abstract class AbstractBusinessDigitalSignature implements IBusinessDigitalSignature {

	@Override
	public boolean getReadyToUse()
	{
		return true;
	}

	@Override
	public byte[] sign(byte[] pdf) throws Exception
	{
		return pdf;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + getId() + "]";
	}
}
