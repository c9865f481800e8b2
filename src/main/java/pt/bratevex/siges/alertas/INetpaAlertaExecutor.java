package pt.bratevex.siges.alertas;

import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.siges.Sigesalerts;

/**
 * Handles the database alert rows (Sigesalerts) whose alert id equals {@link #getID()}. Bound in IoC by each
 * application module; the alerts scheduler runs every pending row through every bound executor.
 */
public interface INetpaAlertaExecutor {

	/**
	 * Processes one alert row (executors ignore rows of other alert ids).
	 */
	void execute(ISIGESDirectory siges, Sigesalerts alert) throws Exception;

	/**
	 * The alert id this executor handles.
	 */
	Long getID();
}
