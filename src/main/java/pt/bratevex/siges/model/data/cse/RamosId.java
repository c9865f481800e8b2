/*
 * Three-part key for Ramos, made of course, plan and branch codes. It can be built from its parts
 * or parsed from colon-joined text, printed back to that text, and compared on all three codes.
 * Its first two columns are the ones Ramos joins on to reach Planos, so the key also decides which
 * plan the branch belongs to.
 */
package pt.bratevex.siges.model.data.cse;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import pt.bratevex.dif.model.utils.FKRelation;

/**
 * Composite id of {@link Ramos}: course, plan and branch. Its string form is "codeCurso:codePlano:codeRamo".
 */
@Embeddable
public class RamosId implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "CD_CURSO")
	private Long codeCurso;

	@Column(name = "CD_PLANO")
	private Long codePlano;

	@Column(name = "CD_RAMO")
	private Long codeRamo;

	public RamosId()
	{}

	public RamosId(Long codeCurso, Long codePlano, Long codeRamo)
	{
		this.codeCurso = codeCurso;
		this.codePlano = codePlano;
		this.codeRamo = codeRamo;
	}

	/**
	 * @param id "codeCurso:codePlano:codeRamo"
	 */
	public RamosId(String id)
	{
		// split drops trailing empty parts, so "1:2:" yields two parts and fails the count check,
		// and "1:2:3:4" yields four and fails too. A null id throws NullPointerException.
		String[] parts = id.split(":");
		if (parts.length != 3)
			throw new IllegalArgumentException("Ramos id must be codeCurso:codePlano:codeRamo: " + id);
		// Parts are trimmed before parsing, so " 1 : 2 : 3 " gives 1, 2 and 3. "1::3" passes the
		// count check but throws NumberFormatException on the empty middle part.
		this.codeCurso = Long.valueOf(parts[0].trim());
		this.codePlano = Long.valueOf(parts[1].trim());
		this.codeRamo = Long.valueOf(parts[2].trim());
	}

	/**
	 * @param id "codeCurso:codePlano:codeRamo"
	 * @return the id
	 */
	public static RamosId valueOf(String id)
	{
		return new RamosId(id);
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

	public Long getCodeRamo()
	{
		return codeRamo;
	}

	public void setCodeRamo(Long codeRamo)
	{
		this.codeRamo = codeRamo;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof RamosId))
			return false;
		RamosId other = (RamosId) o;
		// All three codes must match, and Objects.equals lets a null code match a null code.
		return java.util.Objects.equals(codeCurso, other.codeCurso) && java.util.Objects.equals(codePlano, other.codePlano)
				&& java.util.Objects.equals(codeRamo, other.codeRamo);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same three fields that equals compares, so equal ids always hash alike.
		return java.util.Objects.hash(codeCurso, codePlano, codeRamo);
	}

	/** @return "codeCurso:codePlano:codeRamo" */
	@Override
	public String toString()
	{
		// new RamosId(1L, 2L, 3L) prints "1:2:3", which the String constructor parses back to an
		// equal id.
		return codeCurso + ":" + codePlano + ":" + codeRamo;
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

		public String CODERAMO()
		{
			return col("codeRamo");
		}
	}
}
