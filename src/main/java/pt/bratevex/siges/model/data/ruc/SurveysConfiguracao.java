/*
 * Maps one row of RUC.T_SURVEYS_CONFIGURACAO, which ties a survey id and three String flags to a
 * TablePeriodos and a ConfiguracaoRuc; both references are fetched eagerly with the row. The
 * accessors store values without checks. The nested FK helper turns field names into attribute
 * paths and hands off to the TablePeriodos and ConfiguracaoRuc helpers.
 */
package pt.bratevex.siges.model.data.ruc;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;
import pt.bratevex.siges.model.data.siges.TablePeriodos;

/**
 * A survey that a RUC model requires before publishing, validating or finishing (RUC.T_SURVEYS_CONFIGURACAO).
 */
@Entity
@Table(name = "T_SURVEYS_CONFIGURACAO", schema = "RUC")
public class SurveysConfiguracao extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids come from RUC.SEQ_SURVEYS_CONFIGURACAO one value per insert, because allocationSize 1
	 * reserves no block of values.
	 */
	@Id
	@SequenceGenerator(name = "SurveysConfiguracaoSeq", sequenceName = "RUC.SEQ_SURVEYS_CONFIGURACAO", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SurveysConfiguracaoSeq")
	@Column(name = "ID")
	private Long id;

	@Column(name = "DESCRICAO")
	private String descricao;

	/**
	 * surveyId is a bare Long, not a relation, so no survey is loaded with this row and this class
	 * does not check that it exists.
	 */
	@Column(name = "SURVEY_ID")
	private Long surveyId;

	/**
	 * publicar, validar and finalizar are independent String columns. The class sets no defaults,
	 * so a new instance persists them as null unless they are set.
	 */
	@Column(name = "PUBLICAR")
	private String publicar;

	@Column(name = "VALIDAR")
	private String validar;

	@Column(name = "FINALIZAR")
	private String finalizar;

	/**
	 * A null CD_PERIODO or CONFIGURACAO_RUC_ID leaves the matching field null rather than failing
	 * the load.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_PERIODO")
	private TablePeriodos tablePeriodos;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CONFIGURACAO_RUC_ID")
	private ConfiguracaoRuc configuracaoRuc;

	/** @return the root relation helper: <code>SurveysConfiguracao.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getDescricao()
	{
		return descricao;
	}

	public void setDescricao(String descricao)
	{
		this.descricao = descricao;
	}

	public Long getSurveyId()
	{
		return surveyId;
	}

	public void setSurveyId(Long surveyId)
	{
		this.surveyId = surveyId;
	}

	public String getPublicar()
	{
		return publicar;
	}

	public void setPublicar(String publicar)
	{
		this.publicar = publicar;
	}

	public String getValidar()
	{
		return validar;
	}

	public void setValidar(String validar)
	{
		this.validar = validar;
	}

	public String getFinalizar()
	{
		return finalizar;
	}

	public void setFinalizar(String finalizar)
	{
		this.finalizar = finalizar;
	}

	public TablePeriodos getTablePeriodos()
	{
		return tablePeriodos;
	}

	public void setTablePeriodos(TablePeriodos tablePeriodos)
	{
		this.tablePeriodos = tablePeriodos;
	}

	public ConfiguracaoRuc getConfiguracaoRuc()
	{
		return configuracaoRuc;
	}

	public void setConfiguracaoRuc(ConfiguracaoRuc configuracaoRuc)
	{
		this.configuracaoRuc = configuracaoRuc;
	}

	/** Relation helper of SurveysConfiguracao: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		public String DESCRICAO()
		{
			return col("descricao");
		}

		public String SURVEYID()
		{
			return col("surveyId");
		}

		public String PUBLICAR()
		{
			return col("publicar");
		}

		public String VALIDAR()
		{
			return col("validar");
		}

		public String FINALIZAR()
		{
			return col("finalizar");
		}

		public TablePeriodos.FK tablePeriodos()
		{
			return new TablePeriodos.FK(rel("tablePeriodos"));
		}

		/**
		 * The string given to rel must stay equal to the configuracaoRuc field name, or the built
		 * path names an attribute that does not exist.
		 */
		public ConfiguracaoRuc.FK configuracaoRuc()
		{
			return new ConfiguracaoRuc.FK(rel("configuracaoRuc"));
		}
	}
}
