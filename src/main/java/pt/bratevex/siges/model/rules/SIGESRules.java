package pt.bratevex.siges.model.rules;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.annotations.ContextParameter;
import pt.bratevex.dif.rules.annotations.RuleExecution;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.cse.TableLectivo;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.utils.inspection.Named;

/**
 * General SIGES lookups shared by the applications: institutions and school years.
 */
@RuleGroup(name = "SIGES", parentGroup = "NETPA")
public abstract class SIGESRules extends AbstractRuleGroup {

	private static IRulesManager ruleManager = DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);

	/**
	 * The rules manager builds the group with the directory as its context parameter.
	 */
	public static SIGESRules getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);
		return ruleManager.getRuleGroupInstance(SIGESRules.class, parameters);
	}

	@ContextParameter
	ISIGESDirectory sigesDirectory;

	public SIGESRules() {
		super();
	}

	/**
	 * Every institution, ordered by description. The result is a query the caller runs (asList is mutable).
	 */
	@RuleExecution(name = "getInstituicoes", description = "Obtém a query de todas as instituições")
	public RuleResult<Query<TableInstituic>> getInstituicoes() {
		Query<TableInstituic> query = sigesDirectory.getSIGES().getTableInstituicDataSet().query();
		query.sortBy("descInstituic");
		return new RuleResult<Query<TableInstituic>>(true, query);
	}

	/**
	 * The institutions whose codes are in the comma-separated list (e.g. the staff member's institutions). A blank
	 * or malformed list matches no institution.
	 */
	@RuleExecution(name = "getInstituicoesFuncionario", description = "Obtém a query das instituições de uma lista de códigos")
	public RuleResult<Query<TableInstituic>> getInstituicoes(@Named("instituicoes") String instituicoes) {
		Query<TableInstituic> query = sigesDirectory.getSIGES().getTableInstituicDataSet().query();
		String codes = SQLText.numberList(instituicoes);
		query.in("codeInstituic", codes == null ? "-999" : codes);
		query.sortBy("descInstituic");
		return new RuleResult<Query<TableInstituic>>(true, query);
	}

	/**
	 * The school years, most recent first: code → description (a LinkedHashMap, for combo boxes).
	 */
	@RuleExecution(name = "getAnosLectivosSorted", description = "Obtém os anos lectivos ordenados do mais recente para o mais antigo")
	public RuleResult<Map<String, String>> getAnosLectivosSorted() {
		try {
			Query<TableLectivo> query = sigesDirectory.getCSE().getTableLectivoDataSet().query();
			query.sortBy("codeLectivo", SortMode.DESCENDING);
			Map<String, String> anos = new LinkedHashMap<String, String>();
			for (TableLectivo lectivo : query.asList()) {
				String description = lectivo.getDescLectivo();
				if (description == null || description.trim().isEmpty())
					description = SQLText.formatAnoLectivo(lectivo.getCodeLectivo());
				anos.put(lectivo.getCodeLectivo(), description);
			}
			return new RuleResult<Map<String, String>>(true, anos);
		} catch (Exception e) {
			RuleResult<Map<String, String>> result = new RuleResult<Map<String, String>>(e);
			result.setResult(new LinkedHashMap<String, String>());
			return result;
		}
	}
}
