/*
 * Composite key for Planos, built from a course code and a plan code, either directly or by
 * parsing colon-joined text. toString writes the key back to that text. equals and hashCode both
 * compare the two codes, which the persistence context and hash-based collections rely on to match
 * keys.
 */
package pt.bratevex.siges.model.data.cse;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import pt.bratevex.dif.model.utils.FKRelation;

/**
 * Composite id of {@link Planos}: course and plan. Its string form is "codeCurso:codePlano".
 */
@Embeddable
public class PlanosId implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "CD_CURSO")
	private Long codeCurso;

	@Column(name = "CD_PLANO")
	private Long codePlano;

	public PlanosId()
	{}

	public PlanosId(Long codeCurso, Long codePlano)
	{
		this.codeCurso = codeCurso;
		this.codePlano = codePlano;
	}

	/**
	 * @param id "codeCurso:codePlano"
	 */
	public PlanosId(String id)
	{
		// String.split drops trailing empty parts, so "12:" yields one part and is rejected below,
		// and "12:5:3" yields three and is rejected too. A null id throws NullPointerException
		// here.
		String[] parts = id.split(":");
		if (parts.length != 2)
			throw new IllegalArgumentException("Planos id must be codeCurso:codePlano: " + id);
		// Each part is trimmed, so " 12 : 5 " gives 12 and 5. An empty or non-numeric part, as in
		// ":5", makes Long.valueOf throw NumberFormatException.
		this.codeCurso = Long.valueOf(parts[0].trim());
		this.codePlano = Long.valueOf(parts[1].trim());
	}

	/**
	 * @param id "codeCurso:codePlano"
	 * @return the id
	 */
	public static PlanosId valueOf(String id)
	{
		return new PlanosId(id);
	}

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

	public Long getCodePlano()
	{
		return codePlano;
	}

	public void setCodePlano(Long codePlano)
	{
		this.codePlano = codePlano;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof PlanosId))
			return false;
		PlanosId other = (PlanosId) o;
		// Objects.equals treats two null codes as equal, so two ids built with the no-argument
		// constructor compare equal.
		return java.util.Objects.equals(codeCurso, other.codeCurso) && java.util.Objects.equals(codePlano, other.codePlano);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(codeCurso, codePlano);
	}

	/** @return "codeCurso:codePlano" */
	@Override
	public String toString()
	{
		// new PlanosId(12L, 5L) gives "12:5", which valueOf turns back into an equal id. A null
		// code prints as "null" and cannot be parsed back.
		return codeCurso + ":" + codePlano;
	}

	/** Relation helper of the id: its attribute paths. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String CODECURSO()
		{
			return col("codeCurso");
		}

		public String CODEPLANO()
		{
			return col("codePlano");
		}
	}
}
