// Stand-in for the DIF report engine's user profile (who may be granted access to report areas).
package pt.bratevex.dif.reporting.engine;

public interface IReportUserProfile {

	String getId();

	String getDescription();
}
