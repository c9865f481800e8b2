package pt.bratevex.siges.model.rules.csd;

/**
 * The applications of the access management: the id is the value of Accoes.aplicacao in web_csd.
 */
public enum AcessosAplicationId {

	FUC("FUC"),
	RAC("RAC"),
	RAI("RAI"),
	RAP("RAP"),
	RTC("RTC"),
	RUC("RUC"),
	RUO("RUO");

	private final String id;

	private AcessosAplicationId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
