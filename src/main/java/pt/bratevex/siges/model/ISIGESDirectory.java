package pt.bratevex.siges.model;

/**
 * The SIGES data: one service directory per database schema.
 */
public interface ISIGESDirectory {

	/** @return the academic records (schema CSE) */
	ICSEServiceDirectory getCSE();

	/** @return the staff (schema CSP) */
	ICSPServiceDirectory getCSP();

	/** @return the curricular unit sheets (schema FUC) */
	IFUCService getFUC();

	/** @return the course reports (schema RAC) */
	IRACServiceDirectory getRAC();

	/** @return the institutional evaluation reports (schema RAI) */
	IRAIServiceDirectory getRAI();

	/** @return the pedagogical activity reports (schema RAP) */
	IRAPServiceDirectory getRAP();

	/** @return the technical-scientific reports (schema RTC) */
	IRTCServiceDirectory getRTC();

	/** @return the curricular unit reports (schema RUC) */
	IRUCServiceDirectory getRUC();

	/** @return the organic unit reports (schema RUO) */
	IRUOServiceDirectory getRUO();

	/** @return the institution tables (schema SIGES) */
	ISIGESServiceDirectory getSIGES();

	/** @return the access management (schema WEB_CSD) */
	IWEBCSDServiceDirectory getWEBCSD();
}
