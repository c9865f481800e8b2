package pt.bratevex.siges.model.impl;

import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.siges.SIGESException;
import pt.bratevex.siges.model.ISIGESInstance;

/**
 * Gives the default SIGES instance: one {@link SIGESDirectoryImpl} over the default database.
 */
public class SIGESInstanceInitializerImpl implements ISIGESInstanceInitializer {

	private final ISIGESInstance instance = new SIGESDirectoryImpl(null);

	@Override
	public ISIGESInstance getSIGESInstance(Object context) throws SIGESException
	{
		return instance;
	}
}
