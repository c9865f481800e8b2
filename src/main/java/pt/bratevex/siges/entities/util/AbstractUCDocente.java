package pt.bratevex.siges.entities.util;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.siges.model.rules.csd.uc.DocenteCoordenacaoContext;
import pt.bratevex.siges.model.rules.csd.uc.DocenteUCContext;

/**
 * Base of the curricular unit stages (FUC and RUC lists, edition and configuration): the request context, the
 * "management mode" flag and the hooks through which a lecturer's UC or course-coordination context pre-fills
 * the stage.
 */
public abstract class AbstractUCDocente implements IStageInstance {

	@Context
	protected IDIFContext context;

	/**
	 * True when the stage was opened from the curricular unit management (the links of the lists carry it on).
	 */
	@Parameter
	protected Boolean modeGestaoUCActive;

	public AbstractUCDocente() {
		super();
	}

	/**
	 * Called with the course a lecturer coordinates; does nothing by default.
	 */
	public void customizeDocenteCoordenacaoCursoContext(DocenteCoordenacaoContext docenteCoordenacaoContext) {}

	/**
	 * Called with the curricular unit a lecturer is working on; does nothing by default.
	 */
	public void customizeDocenteUCContext(DocenteUCContext docenteUCContext) {}

	/**
	 * Lower-case simple name of the stage class, e.g. "listafucs".
	 */
	public String getStageName() {
		return this.getClass().getSimpleName().toLowerCase();
	}
}
