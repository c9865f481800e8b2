/*
 * Maps WEB_CSD.T_PERFIS rows to a JPA entity that names a profile kind in perfil and may point at
 * a staff member, a teaching function and a regency type. Each link is mapped separately, so a row
 * can set any of the three join columns. The code does not tie which column is filled to the value
 * of perfil. The FK helper steps into each linked entity's helper.
 */
package pt.bratevex.siges.model.data.web_csd;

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
import pt.bratevex.siges.model.data.csp.Funcionarios;

/**
 * An access profile: perfil FUNC_FUC (one staff member), REGENCIA (regents of a regency type) or FUNCAO_DOCENTE (lecturers with a teaching function) (WEB_CSD.T_PERFIS).
 */
@Entity
@Table(name = "T_PERFIS", schema = "WEB_CSD")
public class Perfis extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "PerfisSeq", sequenceName = "WEB_CSD.SEQ_PERFIS", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PerfisSeq")
	@Column(name = "ID")
	private Long id;

	/**
	 * perfil is free text here; nothing in this class checks it against the profile kinds named
	 * above or against which join column is set.
	 */
	@Column(name = "PERFIL")
	private String perfil;

	/**
	 * All three links are EAGER, so each Perfis load also reads the Funcionarios, TableFuncaoDoc
	 * and TableTipoRegencia rows it points at. A null join column gives a null field.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_FUNCIONARIO")
	private Funcionarios funcionarios;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_FUNCAO_DOC")
	private TableFuncaoDoc tableFuncaoDoc;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ID_TIPO_REGENCIA")
	private TableTipoRegencia tableTipoRegencia;

	/** @return the root relation helper: <code>Perfis.FK().x().Y()</code> is the path "x.y" */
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

	public String getPerfil()
	{
		return perfil;
	}

	public void setPerfil(String perfil)
	{
		this.perfil = perfil;
	}

	public Funcionarios getFuncionarios()
	{
		return funcionarios;
	}

	public void setFuncionarios(Funcionarios funcionarios)
	{
		this.funcionarios = funcionarios;
	}

	public TableFuncaoDoc getTableFuncaoDoc()
	{
		return tableFuncaoDoc;
	}

	public void setTableFuncaoDoc(TableFuncaoDoc tableFuncaoDoc)
	{
		this.tableFuncaoDoc = tableFuncaoDoc;
	}

	public TableTipoRegencia getTableTipoRegencia()
	{
		return tableTipoRegencia;
	}

	public void setTableTipoRegencia(TableTipoRegencia tableTipoRegencia)
	{
		this.tableTipoRegencia = tableTipoRegencia;
	}

	/** Relation helper of Perfis: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		public String PERFIL()
		{
			return col("perfil");
		}

		public Funcionarios.FK funcionarios()
		{
			// Funcionarios.FK is built from rel("funcionarios"), so every path reached through it
			// starts with funcionarios followed by a dot.
			return new Funcionarios.FK(rel("funcionarios"));
		}

		public TableFuncaoDoc.FK tableFuncaoDoc()
		{
			return new TableFuncaoDoc.FK(rel("tableFuncaoDoc"));
		}

		public TableTipoRegencia.FK tableTipoRegencia()
		{
			return new TableTipoRegencia.FK(rel("tableTipoRegencia"));
		}
	}
}
