/*
 * Maps CSE.T_RAMOS rows to a JPA entity keyed by RamosId, with a branch name and an eager,
 * read-only link to the plan that the key's course and plan codes select. The nested FK helper
 * builds query paths. It reaches the key fields through id() and the plan's properties through
 * planos(), and from the plan it can go on to the course.
 */
package pt.bratevex.siges.model.data.cse;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A branch of a study plan (CSE.T_RAMOS, view RAMOS); id "codeCurso:codePlano:codeRamo".
 */
@Entity
@Table(name = "T_RAMOS", schema = "CSE")
public class Ramos extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private RamosId id;

	@Column(name = "NM_RAMO")
	private String nameRamo;

	/**
	 * Both join columns are also key columns, so this link is read-only. Calling setPlanos with
	 * another plan does not change CD_CURSO or CD_PLANO on save, because the key decides which
	 * plan is loaded.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumns({ @JoinColumn(name = "CD_CURSO", referencedColumnName = "CD_CURSO", insertable = false, updatable = false), @JoinColumn(name = "CD_PLANO", referencedColumnName = "CD_PLANO", insertable = false, updatable = false) })
	private Planos planos;

	/** @return the root relation helper: <code>Ramos.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public RamosId getId()
	{
		return id;
	}

	public void setId(RamosId id)
	{
		this.id = id;
	}

	public String getNameRamo()
	{
		return nameRamo;
	}

	public void setNameRamo(String nameRamo)
	{
		this.nameRamo = nameRamo;
	}

	public Planos getPlanos()
	{
		return planos;
	}

	public void setPlanos(Planos planos)
	{
		this.planos = planos;
	}

	/** Relation helper of Ramos: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public RamosId.FK id()
		{
			return new RamosId.FK(rel("id"));
		}

		public String NAMERAMO()
		{
			return col("nameRamo");
		}

		public Planos.FK planos()
		{
			// For example, Ramos.FK().planos().cursos() reaches the course of the branch's plan.
			return new Planos.FK(rel("planos"));
		}
	}
}
