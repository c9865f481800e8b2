/*
 * Maps each row of CSE.T_HISTALUN to a JPA entity with a generated id, two plain numeric codes and
 * eager links to a course and a school year. A nested FK helper builds query paths over these
 * properties. Callers start from the static FK() root and chain relation methods such as
 * tableLectivo() into the related entities' helpers. They finish with an upper-case attribute
 * method that returns the path string.
 */
package pt.bratevex.siges.model.data.cse;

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

/**
 * A student's school year in a course (CSE.T_HISTALUN, view HISTALUN).
 */
@Entity
@Table(name = "T_HISTALUN", schema = "CSE")
public class Histalun extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The provider assigns the id from CSE.SEQ_HISTALUN at persist time. With allocationSize 1 it
	 * asks the sequence for one value per insert instead of reserving a block.
	 */
	@Id
	@SequenceGenerator(name = "HistalunSeq", sequenceName = "CSE.SEQ_HISTALUN", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "HistalunSeq")
	@Column(name = "ID")
	private Long id;

	/**
	 * codeAluno and codeASCur are bare numbers, not relations, so filtering on them loads no
	 * related entity.
	 */
	@Column(name = "CD_ALUNO")
	private Long codeAluno;

	@Column(name = "CD_A_S_CUR")
	private Long codeASCur;

	/**
	 * Eager fetch loads the course with every row. This field owns CD_CURSO, so setting it changes
	 * that column on save.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_CURSO")
	private Cursos cursos;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_LECTIVO")
	private TableLectivo tableLectivo;

	/** @return the root relation helper: <code>Histalun.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		// The null path marks the root, and each relation method below derives its child path
		// through rel.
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

	public Long getCodeAluno()
	{
		return codeAluno;
	}

	public void setCodeAluno(Long codeAluno)
	{
		this.codeAluno = codeAluno;
	}

	public Long getCodeASCur()
	{
		return codeASCur;
	}

	public void setCodeASCur(Long codeASCur)
	{
		this.codeASCur = codeASCur;
	}

	public Cursos getCursos()
	{
		return cursos;
	}

	public void setCursos(Cursos cursos)
	{
		this.cursos = cursos;
	}

	public TableLectivo getTableLectivo()
	{
		return tableLectivo;
	}

	public void setTableLectivo(TableLectivo tableLectivo)
	{
		this.tableLectivo = tableLectivo;
	}

	/** Relation helper of Histalun: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		public String CODEALUNO()
		{
			return col("codeAluno");
		}

		public String CODEASCUR()
		{
			return col("codeASCur");
		}

		public Cursos.FK cursos()
		{
			// The literal "cursos" repeats the field name, so renaming the field means changing
			// this string too.
			return new Cursos.FK(rel("cursos"));
		}

		public TableLectivo.FK tableLectivo()
		{
			return new TableLectivo.FK(rel("tableLectivo"));
		}
	}
}
