/*
 * Maps each row of RAI.T_CONFIGURACAO_RAI to a JPA entity holding a description, an active flag, a
 * report template id, String upload and attachment flags, and three timestamps. RelatorioAvaInst
 * points to it through an eager many-to-one link. The nested FK class gives query path strings
 * built from the field names, starting from the root helper returned by FK().
 */
package pt.bratevex.siges.model.data.rai;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A RAI model (RAI.T_CONFIGURACAO_RAI).
 */
@Entity
@Table(name = "T_CONFIGURACAO_RAI", schema = "RAI")
public class ConfiguracaoRai extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key comes from RAI.SEQ_CONFIGURACAO_RAI, one value per new row because allocationSize is
	 * 1. It stays null until the entity is persisted.
	 */
	@Id
	@SequenceGenerator(name = "ConfiguracaoRaiSeq", sequenceName = "RAI.SEQ_CONFIGURACAO_RAI", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ConfiguracaoRaiSeq")
	@Column(name = "ID")
	private Long id;

	@Column(name = "DESCRICAO")
	private String descricao;

	/**
	 * Stored as text, not Boolean. Nothing in this class restricts which strings it may hold or
	 * filters rows by it.
	 */
	@Column(name = "ATIVO")
	private String ativo;

	/**
	 * A bare Long with no mapped relation, so loading this entity never loads a template.
	 */
	@Column(name = "REPORT_TEMPLATE_ID")
	private Long reportTemplateId;

	@Column(name = "PERMITE_UPLOAD")
	private String permiteUpload;

	@Column(name = "PERMITE_UPLOAD_DOCUMENTOS")
	private String permiteUploadDocumentos;

	/**
	 * Kept as raw text, like the two upload flags above. The entity does no conversion, and a null
	 * column stays null.
	 */
	@Column(name = "ESCOLHER_ANEXAR_FUC")
	private String escolherAnexarFuc;

	/**
	 * TIMESTAMP keeps the date and the time of day. RelatorioAvaInst declares columns with the
	 * same three names, but no code in this class copies these values into a report.
	 */
	@Column(name = "DATE_LIMITE_EDITAR")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateLimiteEditar;

	@Column(name = "DATE_LIMITE_VALIDAR")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateLimiteValidar;

	@Column(name = "DATE_LIMITE_PUBLICAR")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateLimitePublicar;

	/** @return the root relation helper: <code>ConfiguracaoRai.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		// The null path makes this the root, so attribute methods called on it give bare field
		// names. A new helper is made on each call.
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

	public String getAtivo()
	{
		return ativo;
	}

	public void setAtivo(String ativo)
	{
		this.ativo = ativo;
	}

	public Long getReportTemplateId()
	{
		return reportTemplateId;
	}

	public void setReportTemplateId(Long reportTemplateId)
	{
		this.reportTemplateId = reportTemplateId;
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

	public String getEscolherAnexarFuc()
	{
		return escolherAnexarFuc;
	}

	public void setEscolherAnexarFuc(String escolherAnexarFuc)
	{
		this.escolherAnexarFuc = escolherAnexarFuc;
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

	/** Relation helper of ConfiguracaoRai: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		/**
		 * Called with null for the root, or with the path a parent helper passes in, such as
		 * RelatorioAvaInst's configuracaoRai().
		 */
		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			// Uses the Java field name, not the column name, so a field rename must be matched
			// here.
			return col("id");
		}

		public String DESCRICAO()
		{
			return col("descricao");
		}

		public String ATIVO()
		{
			return col("ativo");
		}

		public String REPORTTEMPLATEID()
		{
			// The path is the field name reportTemplateId, not the column REPORT_TEMPLATE_ID.
			return col("reportTemplateId");
		}

		public String PERMITEUPLOAD()
		{
			return col("permiteUpload");
		}

		public String PERMITEUPLOADDOCUMENTOS()
		{
			return col("permiteUploadDocumentos");
		}

		public String ESCOLHERANEXARFUC()
		{
			return col("escolherAnexarFuc");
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
	}
}
