/*
 * Maps rows of RAC.T_CONFIGURACAO_RELATORIO_CURSO. It has the same description, flag, template and
 * deadline columns as Configuracao, but lives in the RAC schema with its own sequence. Institution
 * and school year are linked eagerly. Unlike Configuracao, CD_INSTITUIC is mapped only through the
 * relation, so the nested FK helper offers no raw institution id path.
 */
package pt.bratevex.siges.model.data.rac;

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
import pt.bratevex.siges.model.data.cse.TableLectivo;
import pt.bratevex.siges.model.data.siges.TableInstituic;

/**
 * A course report model (RAC.T_CONFIGURACAO_RELATORIO_CURSO).
 */
@Entity
@Table(name = "T_CONFIGURACAO_RELATORIO_CURSO", schema = "RAC")
public class ConfiguracaoRelatorioCurso extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is taken one value at a time from RAC.SEQ_CONFIGURACAO_RELATORIO_CURSO, which is
	 * separate from FUC.SEQ_CONFIGURACAO. Ids in the two tables can therefore overlap.
	 */
	@Id
	@SequenceGenerator(name = "ConfiguracaoRelatorioCursoSeq", sequenceName = "RAC.SEQ_CONFIGURACAO_RELATORIO_CURSO", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ConfiguracaoRelatorioCursoSeq")
	@Column(name = "ID")
	private Long id;

	@Column(name = "DESCRICAO")
	private String descricao;

	/**
	 * These flags are plain Strings with no checks in this class, like those in Configuracao.
	 */
	@Column(name = "ATIVO")
	private String ativo;

	@Column(name = "REPORT_TEMPLATE_ID")
	private Long reportTemplateId;

	@Column(name = "PERMITE_UPLOAD")
	private String permiteUpload;

	@Column(name = "PERMITE_UPLOAD_DOCUMENTOS")
	private String permiteUploadDocumentos;

	/**
	 * The same column name appears in Configuracao. The two tables are not linked by anything in
	 * these classes.
	 */
	@Column(name = "ESCOLHER_ANEXAR_FUC")
	private String escolherAnexarFuc;

	/**
	 * The three deadlines are TIMESTAMP, so they keep the time of day.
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

	/**
	 * This relation is the only mapping of CD_INSTITUIC here. Changing the institution means
	 * calling setTableInstituic, and queries filter through "tableInstituic.<attribute>".
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_INSTITUIC")
	private TableInstituic tableInstituic;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_LECTIVO")
	private TableLectivo tableLectivo;

	/** @return the root relation helper: <code>ConfiguracaoRelatorioCurso.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		// The null path makes this the root, so the column methods return bare names such as
		// "ativo".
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

	public TableInstituic getTableInstituic()
	{
		return tableInstituic;
	}

	public void setTableInstituic(TableInstituic tableInstituic)
	{
		this.tableInstituic = tableInstituic;
	}

	public TableLectivo getTableLectivo()
	{
		return tableLectivo;
	}

	public void setTableLectivo(TableLectivo tableLectivo)
	{
		this.tableLectivo = tableLectivo;
	}

	/** Relation helper of ConfiguracaoRelatorioCurso: relations in lower camel case, attribute paths in upper case. */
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

		public String ATIVO()
		{
			return col("ativo");
		}

		public String REPORTTEMPLATEID()
		{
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

		/**
		 * The path starts at "tableInstituic". There is no TABLEINSTITUICID method, because no raw
		 * id field is mapped in this class.
		 */
		public TableInstituic.FK tableInstituic()
		{
			return new TableInstituic.FK(rel("tableInstituic"));
		}

		public TableLectivo.FK tableLectivo()
		{
			return new TableLectivo.FK(rel("tableLectivo"));
		}
	}
}
