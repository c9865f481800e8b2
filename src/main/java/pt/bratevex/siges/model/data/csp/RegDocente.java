/*
 * Maps CSP.T_REG_DOCENTE rows to a JPA entity that links a staff member, a course and a school
 * year, each loaded eagerly. A numeric idRegdoc classifies each registration. The id comes from a
 * sequence, and the three links write CD_DOCENTE, CD_CURSO and CD_LECTIVO. This entity owns
 * Funcionarios.regDocentes, so a registration joins that set only when funcionarios is set here.
 * The nested FK helper builds paths into all three related entities.
 */
package pt.bratevex.siges.model.data.csp;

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
import pt.bratevex.siges.model.data.cse.Cursos;
import pt.bratevex.siges.model.data.cse.TableLectivo;

/**
 * A lecturer's registration in a course and school year; idRegdoc 2 = course coordinator (CSP.T_REG_DOCENTE, view REG_DOCENTE).
 */
@Entity
@Table(name = "T_REG_DOCENTE", schema = "CSP")
public class RegDocente extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each insert draws one value from CSP.SEQ_REG_DOCENTE, and the provider assigns it at persist
	 * time.
	 */
	@Id
	@SequenceGenerator(name = "RegDocenteSeq", sequenceName = "CSP.SEQ_REG_DOCENTE", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "RegDocenteSeq")
	@Column(name = "ID")
	private Long id;

	/**
	 * idRegdoc is a plain number, not a relation, so filters compare against its raw value.
	 */
	@Column(name = "ID_REGDOC")
	private Long idRegdoc;

	/**
	 * CD_DOCENTE holds the staff code, and Funcionarios.regDocentes is mapped by this field name.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_DOCENTE")
	private Funcionarios funcionarios;

	/**
	 * The field is named cursosByCdCurso, and the FK helper below uses the same string for its
	 * path, so the two must change together.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_CURSO")
	private Cursos cursosByCdCurso;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_LECTIVO")
	private TableLectivo tableLectivo;

	/** @return the root relation helper: <code>RegDocente.FK().x().Y()</code> is the path "x.y" */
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

	public Long getIdRegdoc()
	{
		return idRegdoc;
	}

	public void setIdRegdoc(Long idRegdoc)
	{
		this.idRegdoc = idRegdoc;
	}

	public Funcionarios getFuncionarios()
	{
		return funcionarios;
	}

	public void setFuncionarios(Funcionarios funcionarios)
	{
		this.funcionarios = funcionarios;
	}

	public Cursos getCursosByCdCurso()
	{
		return cursosByCdCurso;
	}

	public void setCursosByCdCurso(Cursos cursosByCdCurso)
	{
		this.cursosByCdCurso = cursosByCdCurso;
	}

	public TableLectivo getTableLectivo()
	{
		return tableLectivo;
	}

	public void setTableLectivo(TableLectivo tableLectivo)
	{
		this.tableLectivo = tableLectivo;
	}

	/** Relation helper of RegDocente: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		public String IDREGDOC()
		{
			return col("idRegdoc");
		}

		/**
		 * For example, RegDocente.FK().funcionarios().individuo().NAMECOMPLETO() reaches the
		 * lecturer's full name across two relations.
		 */
		public Funcionarios.FK funcionarios()
		{
			return new Funcionarios.FK(rel("funcionarios"));
		}

		public Cursos.FK cursosByCdCurso()
		{
			return new Cursos.FK(rel("cursosByCdCurso"));
		}

		public TableLectivo.FK tableLectivo()
		{
			return new TableLectivo.FK(rel("tableLectivo"));
		}
	}
}
