/*
 * Maps one row of FUC.T_FUC to a JPA entity for a single curricular unit sheet. It holds a state,
 * document and report ids, a reason for invalidation, editor and owner fields, and its own
 * validation date and deadlines. Seven many-to-one relations are loaded eagerly: school year,
 * discipline, institution, period, course, branch and the Configuracao row it belongs to. The
 * branch uses a three-column key. The nested FK helper chains into the helper of each related
 * entity, so query paths can cross from a sheet into its configuration and beyond.
 */
package pt.bratevex.siges.model.data.fuc;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;
import pt.bratevex.siges.model.data.cse.Cursos;
import pt.bratevex.siges.model.data.cse.Ramos;
import pt.bratevex.siges.model.data.cse.TableDiscip;
import pt.bratevex.siges.model.data.cse.TableLectivo;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.data.siges.TablePeriodos;

/**
 * A curricular unit sheet (FUC.T_FUC, view FUC).
 */
@Entity
@Table(name = "T_FUC", schema = "FUC")
public class Fuc extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is drawn one value at a time from FUC.SEQ_FUC because allocationSize is 1. It stays
	 * null until the entity is persisted.
	 */
	@Id
	@SequenceGenerator(name = "FucSeq", sequenceName = "FUC.SEQ_FUC", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "FucSeq")
	@Column(name = "ID")
	private Long id;

	/**
	 * The state is a single Character, not a String. Comparisons must use char values, and a null
	 * column reads back as null rather than as a default.
	 */
	@Column(name = "ESTADO")
	private Character estado;

	/**
	 * The three document ids and the report instance id are plain Long columns, not relations. JPA
	 * neither loads nor checks the rows they point to, so callers must resolve them themselves.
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
	 * These upload flags and the deadlines below repeat columns that Configuracao also has. No
	 * code in these classes copies values from the configuration or keeps the two in sync, so each
	 * sheet carries its own values.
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
	 * TIMESTAMP keeps the time of day along with the date.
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
	 * Every relation here is EAGER. Loading one Fuc therefore also fetches its school year,
	 * discipline, institution, period, course, branch and configuration, plus whatever those
	 * entities load eagerly in turn.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_LECTIVO")
	private TableLectivo tableLectivo;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_DISCIP")
	private TableDiscip tableDiscip;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_INSTITUIC")
	private TableInstituic tableInstituic;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_PERIODO")
	private TablePeriodos tablePeriodos;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_CURSO")
	private Cursos cursos;

	/**
	 * The branch is found by three columns together. CD_CURSO_RAMO matches the branch's CD_CURSO,
	 * and CD_PLANO and CD_RAMO match their namesakes. CD_CURSO_RAMO is a different column from
	 * CD_CURSO used by cursos above, so the sheet's course and its branch's course are stored
	 * apart, and nothing in this class makes them agree.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumns({ @JoinColumn(name = "CD_CURSO_RAMO", referencedColumnName = "CD_CURSO"), @JoinColumn(name = "CD_PLANO", referencedColumnName = "CD_PLANO"), @JoinColumn(name = "CD_RAMO", referencedColumnName = "CD_RAMO") })
	private Ramos ramos;

	/**
	 * This join column links the sheet to the Configuracao row it belongs to. TableAreasFuc uses
	 * the same column name for its own link.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CONFIGURACAO_FUC_ID")
	private Configuracao configuracao;

	/** @return the root relation helper: <code>Fuc.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		// The null path makes this the root, so Fuc.FK().ESTADO() gives just "estado".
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

	public TableLectivo getTableLectivo()
	{
		return tableLectivo;
	}

	public void setTableLectivo(TableLectivo tableLectivo)
	{
		this.tableLectivo = tableLectivo;
	}

	public TableDiscip getTableDiscip()
	{
		return tableDiscip;
	}

	public void setTableDiscip(TableDiscip tableDiscip)
	{
		this.tableDiscip = tableDiscip;
	}

	public TableInstituic getTableInstituic()
	{
		return tableInstituic;
	}

	public void setTableInstituic(TableInstituic tableInstituic)
	{
		this.tableInstituic = tableInstituic;
	}

	public TablePeriodos getTablePeriodos()
	{
		return tablePeriodos;
	}

	public void setTablePeriodos(TablePeriodos tablePeriodos)
	{
		this.tablePeriodos = tablePeriodos;
	}

	public Cursos getCursos()
	{
		return cursos;
	}

	public void setCursos(Cursos cursos)
	{
		this.cursos = cursos;
	}

	public Ramos getRamos()
	{
		return ramos;
	}

	/**
	 * Setting the branch is what writes all three columns CD_CURSO_RAMO, CD_PLANO and CD_RAMO.
	 * Setting cursos does not touch CD_CURSO_RAMO.
	 */
	public void setRamos(Ramos ramos)
	{
		this.ramos = ramos;
	}

	public Configuracao getConfiguracao()
	{
		return configuracao;
	}

	public void setConfiguracao(Configuracao configuracao)
	{
		this.configuracao = configuracao;
	}

	/** Relation helper of Fuc: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		public String ESTADO()
		{
			return col("estado");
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

		public TableLectivo.FK tableLectivo()
		{
			return new TableLectivo.FK(rel("tableLectivo"));
		}

		public TableDiscip.FK tableDiscip()
		{
			return new TableDiscip.FK(rel("tableDiscip"));
		}

		public TableInstituic.FK tableInstituic()
		{
			return new TableInstituic.FK(rel("tableInstituic"));
		}

		public TablePeriodos.FK tablePeriodos()
		{
			return new TablePeriodos.FK(rel("tablePeriodos"));
		}

		public Cursos.FK cursos()
		{
			return new Cursos.FK(rel("cursos"));
		}

		/**
		 * The Ramos helper starts from "ramos", so its attributes are addressed through the
		 * relation rather than through the three raw join columns, which have no paths here.
		 */
		public Ramos.FK ramos()
		{
			return new Ramos.FK(rel("ramos"));
		}

		/**
		 * Lets a query filter sheets by fields of their configuration. Following the documented
		 * rule, Fuc.FK().configuracao().DESCRICAO() gives "configuracao.descricao", and
		 * Fuc.FK().configuracao().tableLectivo() goes one level deeper.
		 */
		public Configuracao.FK configuracao()
		{
			return new Configuracao.FK(rel("configuracao"));
		}
	}
}
