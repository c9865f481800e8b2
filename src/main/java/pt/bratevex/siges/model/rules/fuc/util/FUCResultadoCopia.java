package pt.bratevex.siges.model.rules.fuc.util;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.siges.model.data.fuc.Fuc;

/**
 * Outcome of FUCFlow.copiarFUC: the new FUC, the FUC it copied from (lastYearFuc, null when there
 * was none) and the titles of the areas whose content was copied. result is false when there was
 * nothing to copy from; the new FUC still exists then.
 */
public class FUCResultadoCopia {

	private List<String> areasCopiadas = new ArrayList<String>();

	private Fuc fuc;

	private Fuc lastYearFuc;

	private boolean result;

	public FUCResultadoCopia() {
	}

	public FUCResultadoCopia(Fuc fuc, Fuc lastYearFuc, boolean result) {
		this.fuc = fuc;
		this.lastYearFuc = lastYearFuc;
		this.result = result;
	}

	public List<String> getAreasCopiadas() {
		return areasCopiadas;
	}

	public void setAreasCopiadas(List<String> areasCopiadas) {
		this.areasCopiadas = areasCopiadas;
	}

	public Fuc getFuc() {
		return fuc;
	}

	public void setFuc(Fuc fuc) {
		this.fuc = fuc;
	}

	public Fuc getLastYearFuc() {
		return lastYearFuc;
	}

	public void setLastYearFuc(Fuc lastYearFuc) {
		this.lastYearFuc = lastYearFuc;
	}

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}
}
