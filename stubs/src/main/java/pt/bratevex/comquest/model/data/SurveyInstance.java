// Stand-in for the survey system: one instance of a survey to be answered (table COMQUEST.SURVEY_INSTANCE).
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;

/**
 * An instance belongs to a survey and is addressed to a lecturer (codeFuncionario) about a curricular unit
 * (codeDiscip) and, optionally, a course (codeCurso). isValidResponse is 'Y' once it has a valid answer.
 */
@Entity
@Table(schema = "COMQUEST", name = "SURVEY_INSTANCE")
public class SurveyInstance extends AbstractBeanRelationsAttributes {

	private Long codeCurso;

	private Long codeDiscip;

	private Long codeFuncionario;

	private Long id;

	private Character isValidResponse;

	private Long surveyId;

	private String title;

	@Column(name = "CODE_CURSO")
	public Long getCodeCurso()
	{
		return codeCurso;
	}

	public void setCodeCurso(Long codeCurso)
	{
		this.codeCurso = codeCurso;
	}

	@Column(name = "CODE_DISCIP")
	public Long getCodeDiscip()
	{
		return codeDiscip;
	}

	public void setCodeDiscip(Long codeDiscip)
	{
		this.codeDiscip = codeDiscip;
	}

	@Column(name = "CODE_FUNCIONARIO")
	public Long getCodeFuncionario()
	{
		return codeFuncionario;
	}

	public void setCodeFuncionario(Long codeFuncionario)
	{
		this.codeFuncionario = codeFuncionario;
	}

	@Id
	@Column(name = "ID")
	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	/** 'Y' when answered validly, else 'N'. */
	@Column(name = "IS_VALID_RESPONSE")
	public Character getIsValidResponse()
	{
		return isValidResponse;
	}

	public void setIsValidResponse(Character isValidResponse)
	{
		this.isValidResponse = isValidResponse;
	}

	@Column(name = "SURVEY_ID")
	public Long getSurveyId()
	{
		return surveyId;
	}

	public void setSurveyId(Long surveyId)
	{
		this.surveyId = surveyId;
	}

	@Column(name = "TITLE")
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
