/*
 * Maps CSE.T_PLANOS rows to a JPA entity keyed by the two-part PlanosId, with a name, two code
 * strings and an eager link to the course. The course column is shared by the embedded key and the
 * cursos relation. The key writes it and the relation only reads it. Paths into the key go through
 * id(), which hands over to the PlanosId helper.
 */
package pt.bratevex.siges.model.data.cse;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A study plan of a course (CSE.T_PLANOS, view PLANOS); id "codeCurso:codePlano".
 */
@Entity
@Table(name = "T_PLANOS", schema = "CSE")
public class Planos extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The embedded key carries CD_CURSO and CD_PLANO and has no generator, so it must be set
	 * before persisting.
	 */
	@EmbeddedId
	private PlanosId id;

	@Column(name = "NM_PLANO")
	private String namePlano;

	@Column(name = "CD_PUBLICO")
	private String codePublico;

	@Column(name = "CD_ACTIVO")
	private String codeActivo;

	/**
	 * insertable and updatable are false because id.codeCurso already maps CD_CURSO, and a column
	 * mapped twice may be writable through only one mapping. To move a plan to another course,
	 * change the key, not this field.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CD_CURSO", insertable = false, updatable = false)
	private Cursos cursos;

	/** @return the root relation helper: <code>Planos.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public PlanosId getId()
	{
		return id;
	}

	public void setId(PlanosId id)
	{
		this.id = id;
	}

	public String getNamePlano()
	{
		return namePlano;
	}

	public void setNamePlano(String namePlano)
	{
		this.namePlano = namePlano;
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

	public Cursos getCursos()
	{
		return cursos;
	}

	public void setCursos(Cursos cursos)
	{
		this.cursos = cursos;
	}

	/** Relation helper of Planos: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		/**
		 * Returns the key's helper, so the path to the plan code reads
		 * Planos.FK().id().CODEPLANO().
		 */
		public PlanosId.FK id()
		{
			return new PlanosId.FK(rel("id"));
		}

		public String NAMEPLANO()
		{
			return col("namePlano");
		}

		public String CODEPUBLICO()
		{
			return col("codePublico");
		}

		public String CODEACTIVO()
		{
			return col("codeActivo");
		}

		public Cursos.FK cursos()
		{
			return new Cursos.FK(rel("cursos"));
		}
	}
}
