package pt.bratevex.siges.model.data.web_csd;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A teaching function (WEB_CSD.T_TBFUNCAO_DOC).
 */
@Entity
@Table(name = "T_TBFUNCAO_DOC", schema = "WEB_CSD")
public class TableFuncaoDoc extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "CD_FUNCAO_DOC")
	private Long codeFuncaoDoc;

	@Column(name = "DS_FUNCAO_DOC")
	private String descFuncaoDoc;

	/** @return the root relation helper: <code>TableFuncaoDoc.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public Long getCodeFuncaoDoc()
	{
		return codeFuncaoDoc;
	}

	public void setCodeFuncaoDoc(Long codeFuncaoDoc)
	{
		this.codeFuncaoDoc = codeFuncaoDoc;
	}

	public String getDescFuncaoDoc()
	{
		return descFuncaoDoc;
	}

	public void setDescFuncaoDoc(String descFuncaoDoc)
	{
		this.descFuncaoDoc = descFuncaoDoc;
	}

	/** Relation helper of TableFuncaoDoc: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String CODEFUNCAODOC()
		{
			return col("codeFuncaoDoc");
		}

		public String DESCFUNCAODOC()
		{
			return col("descFuncaoDoc");
		}
	}
}
