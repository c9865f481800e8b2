package pt.bratevex.siges.model.rules.fuc.config;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigLOVValues;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

/**
 * Settings of the FUC application (configuration "FUC", section "General").
 */
@ConfigID("FUC")
@ConfigSectionID("General")
@ConfigVirtualPathForNode("SIGES/FUC")
public class FUCConfiguration {

	/**
	 * How FUCs (and RUCs) are created: one per curricular unit or one per course. The value of the
	 * settings CriarFUCsPor / CriarRUCsPor is the constant's name.
	 */
	public static enum TiposCriacaoFUC {
		CURSO,
		UC
	}

	/**
	 * Filled by the first successful getInstance call and kept afterwards.
	 */
	private static FUCConfiguration configuration = null;

	private boolean consultaContinuaUnidadesCurriculares;

	private boolean criarFucsParaModulos;

	private String criarFUCsPor;

	private String docentePodeAlterarModelo;

	private boolean fucPorPeriodo;

	private boolean migracaoParaReportTemplates;

	private String modoFuncoesEntreVariosPerfis;

	private Boolean mostrarMarcaAguaPreVisualizacao;

	private Boolean permiteCarregarFUCExternas;

	private String templatePublicacaoFuc;

	private String textoMarcaAgua;

	@ConfigIgnore
	public static FUCConfiguration getInstance() throws ConfigurationException {
		// Read once from the configurations manager of the IoC registry; the class annotations give
		// the "FUC" id and the "General" section.
		if (configuration == null) {
			configuration = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(FUCConfiguration.class);
		}

		return configuration;
	}

	/**
	 * When true, the public page and the RUC show the most recent published FUC up to the asked
	 * school year instead of only that year's. False by default.
	 */
	@ConfigDefault("false")
	public boolean getConsultaContinuaUnidadesCurriculares() {
		return consultaContinuaUnidadesCurriculares;
	}

	public void setConsultaContinuaUnidadesCurriculares(boolean consultaContinuaUnidadesCurriculares) {
		this.consultaContinuaUnidadesCurriculares = consultaContinuaUnidadesCurriculares;
	}

	/**
	 * Whether FUCs are also created for the modules of a curricular unit. False by default.
	 */
	@ConfigDefault("false")
	public boolean getCriarFucsParaModulos() {
		return criarFucsParaModulos;
	}

	public void setCriarFucsParaModulos(boolean criarFucsParaModulos) {
		this.criarFucsParaModulos = criarFucsParaModulos;
	}

	/**
	 * One FUC per curricular unit (UC, default) or per course (CURSO).
	 */
	@ConfigDefault("UC")
	@ConfigLOVValues("UC=Por unidade curricular,CURSO=Por curso")
	public String getCriarFUCsPor() {
		return criarFUCsPor;
	}

	public void setCriarFUCsPor(String criarFUCsPor) {
		this.criarFUCsPor = criarFUCsPor;
	}

	/**
	 * "true" (default): the lecturer may add and remove areas of the FUC model.
	 */
	@ConfigDefault("true")
	public String getDocentePodeAlterarModelo() {
		return docentePodeAlterarModelo;
	}

	public void setDocentePodeAlterarModelo(String docentePodeAlterarModelo) {
		this.docentePodeAlterarModelo = docentePodeAlterarModelo;
	}

	/**
	 * When true, the FUC list only offers curricular units taught in the chosen period. False by
	 * default.
	 */
	@ConfigDefault("false")
	public boolean isFucPorPeriodo() {
		return fucPorPeriodo;
	}

	public void setFucPorPeriodo(boolean fucPorPeriodo) {
		this.fucPorPeriodo = fucPorPeriodo;
	}

	/**
	 * Set to true by the one-time migration of the FUC models and FUCs to report templates.
	 */
	@ConfigDefault("false")
	public boolean getMigracaoParaReportTemplates() {
		return migracaoParaReportTemplates;
	}

	public void setMigracaoParaReportTemplates(boolean migracaoParaReportTemplates) {
		this.migracaoParaReportTemplates = migracaoParaReportTemplates;
	}

	/**
	 * How the actions of an employee with several profiles are combined: M (default) the smallest
	 * profile, A all profiles together.
	 */
	@ConfigDefault("M")
	@ConfigLOVValues("M=Funções do menor perfil,A=Acumula as funções dos vários perfis")
	public String getModoFuncoesEntreVariosPerfis() {
		return modoFuncoesEntreVariosPerfis;
	}

	public void setModoFuncoesEntreVariosPerfis(String modoFuncoesEntreVariosPerfis) {
		this.modoFuncoesEntreVariosPerfis = modoFuncoesEntreVariosPerfis;
	}

	/**
	 * Watermark on the preview PDF. True by default.
	 */
	@ConfigDefault("true")
	public Boolean getMostrarMarcaAguaPreVisualizacao() {
		return mostrarMarcaAguaPreVisualizacao;
	}

	public void setMostrarMarcaAguaPreVisualizacao(Boolean mostrarMarcaAguaPreVisualizacao) {
		this.mostrarMarcaAguaPreVisualizacao = mostrarMarcaAguaPreVisualizacao;
	}

	/**
	 * Whether FUCs may be uploaded as an external PDF. False by default.
	 */
	@ConfigDefault("false")
	public Boolean getPermiteCarregarFUCExternas() {
		return permiteCarregarFUCExternas;
	}

	public void setPermiteCarregarFUCExternas(Boolean permiteCarregarFUCExternas) {
		this.permiteCarregarFUCExternas = permiteCarregarFUCExternas;
	}

	/**
	 * Publication template of the FUC.
	 */
	@ConfigDefault("templates/fuc/modeloPublicacaoFUC.ftl")
	public String getTemplatePublicacaoFuc() {
		return templatePublicacaoFuc;
	}

	public void setTemplatePublicacaoFuc(String templatePublicacaoFuc) {
		this.templatePublicacaoFuc = templatePublicacaoFuc;
	}

	/**
	 * Watermark text.
	 */
	@ConfigDefault("Inválido para efeito de certificação")
	public String getTextoMarcaAgua() {
		return textoMarcaAgua;
	}

	public void setTextoMarcaAgua(String textoMarcaAgua) {
		this.textoMarcaAgua = textoMarcaAgua;
	}
}
