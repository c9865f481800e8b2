/*
 * Maps rows of FUC.T_REPUBLICAR_FUC, each naming a sheet by its raw id together with a state, a
 * processing timestamp and a text log. The entity has no relations, so loading a row never fetches
 * the sheet. The nested FK helper gives flat property paths for querying these rows, for example
 * by state.
 */
package pt.bratevex.siges.model.data.fuc;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A FUC waiting to be published again (FUC.T_REPUBLICAR_FUC); estado "N" = pending.
 */
@Entity
@Table(name = "T_REPUBLICAR_FUC", schema = "FUC")
public class RepublicarFuc extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is taken one value at a time from FUC.SEQ_REPUBLICAR_FUC.
	 */
	@Id
	@SequenceGenerator(name = "RepublicarFucSeq", sequenceName = "FUC.SEQ_REPUBLICAR_FUC", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "RepublicarFucSeq")
	@Column(name = "ID")
	private Long id;

	@Column(name = "ID_FUC")
	private Long idFuc;

	@Column(name = "ESTADO")
	private Character estado;

	/**
	 * The processing timestamp keeps the time of day. Nothing in this class sets it; whichever
	 * code processes the row fills it in.
	 */
	@Column(name = "DATE_PROCESSAMENTO")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateProcessamento;

	/**
	 * A free-text column for recording processing steps. No length or format is enforced by this
	 * class.
	 */
	@Column(name = "STEP_LOG")
	private String stepLog;

	/** @return the root relation helper: <code>RepublicarFuc.FK().x().Y()</code> is the path "x.y" */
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

	public Long getIdFuc()
	{
		return idFuc;
	}

	public void setIdFuc(Long idFuc)
	{
		this.idFuc = idFuc;
	}

	public Character getEstado()
	{
		return estado;
	}

	public void setEstado(Character estado)
	{
		this.estado = estado;
	}

	public Date getDateProcessamento()
	{
		return dateProcessamento;
	}

	public void setDateProcessamento(Date dateProcessamento)
	{
		this.dateProcessamento = dateProcessamento;
	}

	public String getStepLog()
	{
		return stepLog;
	}

	public void setStepLog(String stepLog)
	{
		this.stepLog = stepLog;
	}

	/** Relation helper of RepublicarFuc: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		public String IDFUC()
		{
			return col("idFuc");
		}

		public String ESTADO()
		{
			return col("estado");
		}

		public String DATEPROCESSAMENTO()
		{
			return col("dateProcessamento");
		}

		/**
		 * Gives the flat path "stepLog", because the helper is used from the root with a null
		 * path.
		 */
		public String STEPLOG()
		{
			return col("stepLog");
		}
	}
}
