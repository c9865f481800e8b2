/*
 * Maps each row of RAI.T_RELATORIO_AVA_INST to a JPA entity keyed by a sequence and tied to a year
 * number. The row holds a Character state, three document ids, a report instance id, String upload
 * flags, teacher names and four timestamps. It also has one eager many-to-one link to
 * ConfiguracaoRai. The nested FK class builds query paths from the field names. Its
 * configuracaoRai() method hands the path on to ConfiguracaoRai's helper, so one chain can reach
 * the configuration's attributes.
 */
package pt.bratevex.siges.model.data.rai;

import java.io.Serializable;
import java.util.Date;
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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * An institutional evaluation report of a civil year (RAI.T_RELATORIO_AVA_INST).
 */
@Entity
@Table(name = "T_RELATORIO_AVA_INST", schema = "RAI")
public class RelatorioAvaInst extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Drawn from RAI.SEQ_RELATORIO_AVA_INST, one value per new row with allocationSize 1. It stays
	 * null until the entity is persisted.
	 */
	@Id
	@SequenceGenerator(name = "RelatorioAvaInstSeq", sequenceName = "RAI.SEQ_RELATORIO_AVA_INST", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "RelatorioAvaInstSeq")
	@Column(name = "ID")
	private Long id;

	/**
	 * A single Character. NotificacaoRai stores its estado as a String, so comparing the two needs
	 * a conversion.
	 */
	@Column(name = "ESTADO")
	private Character estado;

	/**
	 * A plain Long. The entity checks no range, so any number, or null, is stored as given.
	 */
	@Column(name = "ANO_CIVIL")
	private Long anoCivil;

	/**
	 * This and the next two ids are bare Long columns without mapped relations. Loading the report
	 * never fetches the documents they refer to.
	 */
	@Column(name = "ID_DOCUMENTO")
	private Long idDocumento;

	@Column(name = "ID_DOCUMENTO_PRIVADO")
	private Long idDocumentoPrivado;

	@Column(name = "ID_DOCUMENTO_SEMIPRIVADO")
	private Long idDocumentoSemiprivado;

	@Column(name = "REPORT_INSTANCE_ID")
	private Long reportInstanceId;

	@Column(name = "RAZAO_INVALIDACAO")
	private String razaoInvalidacao;

	/**
	 * Both upload flags are raw text, not Boolean, and null stays null.
	 */
	@Column(name = "PERMITE_UPLOAD")
	private String permiteUpload;

	@Column(name = "PERMITE_UPLOAD_DOCUMENTOS")
	private String permiteUploadDocumentos;

	@Column(name = "ALTERACOES")
	private String alteracoes;

	@Column(name = "DOCENTE_EDICAO")
	private String docenteEdicao;

	@Column(name = "DOCENTE_RESPONSAVEL")
	private String docenteResponsavel;

	/**
	 * TIMESTAMP keeps the time of day for this field and the three DATE_LIMITE_* fields below.
	 * These columns are independent of the ones of the same name in ConfiguracaoRai.
	 */
	@Column(name = "DATE_VALIDACAO")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateValidacao;

	@Column(name = "DATE_LIMITE_EDITAR")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateLimiteEditar;

	@Column(name = "DATE_LIMITE_VALIDAR")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateLimiteValidar;

	@Column(name = "DATE_LIMITE_PUBLICAR")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateLimitePublicar;

	/**
	 * EAGER loads the linked ConfiguracaoRai together with every report. A null
	 * CONFIGURACAO_RAI_ID gives a null relation.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CONFIGURACAO_RAI_ID")
	private ConfiguracaoRai configuracaoRai;

	/** @return the root relation helper: <code>RelatorioAvaInst.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		// The null path marks the root, so chains started here have no leading segment.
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

	public Character getEstado()
	{
		return estado;
	}

	public void setEstado(Character estado)
	{
		this.estado = estado;
	}

	public Long getAnoCivil()
	{
		return anoCivil;
	}

	public void setAnoCivil(Long anoCivil)
	{
		this.anoCivil = anoCivil;
	}

	public Long getIdDocumento()
	{
		return idDocumento;
	}

	public void setIdDocumento(Long idDocumento)
	{
		this.idDocumento = idDocumento;
	}

	public Long getIdDocumentoPrivado()
	{
		return idDocumentoPrivado;
	}

	public void setIdDocumentoPrivado(Long idDocumentoPrivado)
	{
		this.idDocumentoPrivado = idDocumentoPrivado;
	}

	public Long getIdDocumentoSemiprivado()
	{
		return idDocumentoSemiprivado;
	}

	public void setIdDocumentoSemiprivado(Long idDocumentoSemiprivado)
	{
		this.idDocumentoSemiprivado = idDocumentoSemiprivado;
	}

	public Long getReportInstanceId()
	{
		return reportInstanceId;
	}

	public void setReportInstanceId(Long reportInstanceId)
	{
		this.reportInstanceId = reportInstanceId;
	}

	public String getRazaoInvalidacao()
	{
		return razaoInvalidacao;
	}

	public void setRazaoInvalidacao(String razaoInvalidacao)
	{
		this.razaoInvalidacao = razaoInvalidacao;
	}

	public String getPermiteUpload()
	{
		return permiteUpload;
	}

	public void setPermiteUpload(String permiteUpload)
	{
		this.permiteUpload = permiteUpload;
	}

	public String getPermiteUploadDocumentos()
	{
		return permiteUploadDocumentos;
	}

	public void setPermiteUploadDocumentos(String permiteUploadDocumentos)
	{
		this.permiteUploadDocumentos = permiteUploadDocumentos;
	}

	public String getAlteracoes()
	{
		return alteracoes;
	}

	public void setAlteracoes(String alteracoes)
	{
		this.alteracoes = alteracoes;
	}

	public String getDocenteEdicao()
	{
		return docenteEdicao;
	}

	public void setDocenteEdicao(String docenteEdicao)
	{
		this.docenteEdicao = docenteEdicao;
	}

	public String getDocenteResponsavel()
	{
		return docenteResponsavel;
	}

	public void setDocenteResponsavel(String docenteResponsavel)
	{
		this.docenteResponsavel = docenteResponsavel;
	}

	public Date getDateValidacao()
	{
		return dateValidacao;
	}

	public void setDateValidacao(Date dateValidacao)
	{
		this.dateValidacao = dateValidacao;
	}

	public Date getDateLimiteEditar()
	{
		return dateLimiteEditar;
	}

	public void setDateLimiteEditar(Date dateLimiteEditar)
	{
		this.dateLimiteEditar = dateLimiteEditar;
	}

	public Date getDateLimiteValidar()
	{
		return dateLimiteValidar;
	}

	public void setDateLimiteValidar(Date dateLimiteValidar)
	{
		this.dateLimiteValidar = dateLimiteValidar;
	}

	public Date getDateLimitePublicar()
	{
		return dateLimitePublicar;
	}

	public void setDateLimitePublicar(Date dateLimitePublicar)
	{
		this.dateLimitePublicar = dateLimitePublicar;
	}

	public ConfiguracaoRai getConfiguracaoRai()
	{
		return configuracaoRai;
	}

	/**
	 * A many-to-one relation owns its join column, so changing the ConfiguracaoRai here rewrites
	 * CONFIGURACAO_RAI_ID on the next flush.
	 */
	public void setConfiguracaoRai(ConfiguracaoRai configuracaoRai)
	{
		this.configuracaoRai = configuracaoRai;
	}

	/** Relation helper of RelatorioAvaInst: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		/**
		 * Receives null for the root, or the path built so far by a parent helper.
		 */
		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			// The Java field name "id" is used, not the column name, and the same holds for every
			// attribute method below.
			return col("id");
		}

		public String ESTADO()
		{
			return col("estado");
		}

		public String ANOCIVIL()
		{
			// The path is the field name anoCivil, not the column ANO_CIVIL.
			return col("anoCivil");
		}

		public String IDDOCUMENTO()
		{
			return col("idDocumento");
		}

		public String IDDOCUMENTOPRIVADO()
		{
			return col("idDocumentoPrivado");
		}

		public String IDDOCUMENTOSEMIPRIVADO()
		{
			return col("idDocumentoSemiprivado");
		}

		public String REPORTINSTANCEID()
		{
			return col("reportInstanceId");
		}

		public String RAZAOINVALIDACAO()
		{
			return col("razaoInvalidacao");
		}

		public String PERMITEUPLOAD()
		{
			return col("permiteUpload");
		}

		public String PERMITEUPLOADDOCUMENTOS()
		{
			return col("permiteUploadDocumentos");
		}

		public String ALTERACOES()
		{
			return col("alteracoes");
		}

		public String DOCENTEEDICAO()
		{
			return col("docenteEdicao");
		}

		public String DOCENTERESPONSAVEL()
		{
			return col("docenteResponsavel");
		}

		public String DATEVALIDACAO()
		{
			return col("dateValidacao");
		}

		public String DATELIMITEEDITAR()
		{
			return col("dateLimiteEditar");
		}

		public String DATELIMITEVALIDAR()
		{
			return col("dateLimiteValidar");
		}

		public String DATELIMITEPUBLICAR()
		{
			return col("dateLimitePublicar");
		}

		public ConfiguracaoRai.FK configuracaoRai()
		{
			// Passes rel("configuracaoRai") to ConfiguracaoRai's helper. By the path rule of FK(),
			// RelatorioAvaInst.FK().configuracaoRai().DESCRICAO() gives
			// "configuracaoRai.descricao", because that helper's DESCRICAO() uses
			// col("descricao").
			return new ConfiguracaoRai.FK(rel("configuracaoRai"));
		}
	}
}
