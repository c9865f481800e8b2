/*
 * Maps rows of CSE.T_CURSOS to a JPA entity keyed by CD_CURSO, with eager many-to-one links to the
 * institution and the department and lazy sets of Histalun rows and course reports. The nested FK
 * class turns chained calls into dotted property paths rooted at Cursos, so relation and attribute
 * names live in one place. Both sets are the inverse side (mappedBy "cursos"): Hibernate writes
 * the link from the Histalun and RelatorioCurso side, not from these sets.
 */
package pt.bratevex.siges.model.data.cse;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.model.data.siges.TableDepart;
import pt.bratevex.siges.model.data.siges.TableInstituic;

/**
 * A course (CSE.T_CURSOS, view CURSOS).
 */
@Entity
@Table(name = "T_CURSOS", schema = "CSE")
public class Cursos extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No generator is declared, so the code must be set by hand before a new course is saved.
	 */
	@Id
	@Column(name = "CD_CURSO")
	private Long codeCurso;

	@Column(name = "NM_CURSO")
	private String nameCurso;

	@Column(name = "NM_CUR_ABR")
	private String nameCurAbr;

	@Column(name = "CD_PUBLICO")
	private String codePublico;

	@Column(name = "CD_ACTIVO")
	private String codeActivo;

	/**
	 * Eager: every Cursos read also loads its institution; a null CD_INSTITUIC leaves this field
	 * null.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_INSTITUIC")
	private TableInstituic tableInstituic;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_DEPART")
	private TableDepart tableDepart;

	/**
	 * Lazy: the rows load on first access, which needs the thread's SIGESFactory session still
	 * open, so access after closeSession fails. The field starts as an empty set so new objects
	 * can add to it without a null check.
	 */
	@OneToMany(mappedBy = "cursos", fetch = FetchType.LAZY)
	private Set<Histalun> histaluns = new HashSet<Histalun>(0);

	@OneToMany(mappedBy = "cursos", fetch = FetchType.LAZY)
	private Set<RelatorioCurso> relatorioCursos = new HashSet<RelatorioCurso>(0);

	/** @return the root relation helper: <code>Cursos.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public Long getCodeCurso()
	{
		return codeCurso;
	}

	public void setCodeCurso(Long codeCurso)
	{
		this.codeCurso = codeCurso;
	}

	public String getNameCurso()
	{
		return nameCurso;
	}

	public void setNameCurso(String nameCurso)
	{
		this.nameCurso = nameCurso;
	}

	public String getNameCurAbr()
	{
		return nameCurAbr;
	}

	public void setNameCurAbr(String nameCurAbr)
	{
		this.nameCurAbr = nameCurAbr;
	}

	public String getCodePublico()
	{
		return codePublico;
	}

	public void setCodePublico(String codePublico)
	{
		this.codePublico = codePublico;
	}

	public String getCodeActivo()
	{
		return codeActivo;
	}

	public void setCodeActivo(String codeActivo)
	{
		this.codeActivo = codeActivo;
	}

	public TableInstituic getTableInstituic()
	{
		return tableInstituic;
	}

	public void setTableInstituic(TableInstituic tableInstituic)
	{
		this.tableInstituic = tableInstituic;
	}

	public TableDepart getTableDepart()
	{
		return tableDepart;
	}

	public void setTableDepart(TableDepart tableDepart)
	{
		this.tableDepart = tableDepart;
	}

	public Set<Histalun> getHistaluns()
	{
		return histaluns;
	}

	public void setHistaluns(Set<Histalun> histaluns)
	{
		this.histaluns = histaluns;
	}

	public Set<RelatorioCurso> getRelatorioCursos()
	{
		return relatorioCursos;
	}

	public void setRelatorioCursos(Set<RelatorioCurso> relatorioCursos)
	{
		this.relatorioCursos = relatorioCursos;
	}

	/** Relation helper of Cursos: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		/**
		 * col appends the field name to this helper's path, so from the root Cursos.FK() this
		 * gives just codeCurso.
		 */
		public String CODECURSO()
		{
			return col("codeCurso");
		}

		public String NAMECURSO()
		{
			return col("nameCurso");
		}

		public String NAMECURABR()
		{
			return col("nameCurAbr");
		}

		public String CODEPUBLICO()
		{
			return col("codePublico");
		}

		public String CODEACTIVO()
		{
			return col("codeActivo");
		}

		/**
		 * rel appends the relation name to this helper's path, and the returned helper continues
		 * from TableInstituic. For example, Cursos.FK().tableInstituic() followed by an attribute
		 * method gives a path starting with tableInstituic.
		 */
		public TableInstituic.FK tableInstituic()
		{
			return new TableInstituic.FK(rel("tableInstituic"));
		}

		public TableDepart.FK tableDepart()
		{
			return new TableDepart.FK(rel("tableDepart"));
		}

		/**
		 * The path names the whole set, so it reaches each Histalun of the course rather than a
		 * single row.
		 */
		public Histalun.FK histaluns()
		{
			return new Histalun.FK(rel("histaluns"));
		}

		public RelatorioCurso.FK relatorioCursos()
		{
			return new RelatorioCurso.FK(rel("relatorioCursos"));
		}
	}
}
