<#list DadosRUCsCurso as dados>
<table border="1" width="100%" cellpadding="2">
<tr><th>Relat&oacute;rios de unidade curricular</th><th>N.&ordm;</th></tr>
<tr><td>Situa&ccedil;&atilde;o positiva</td><td>${dados.POSITIVAS}</td></tr>
<tr><td>Situa&ccedil;&atilde;o negativa</td><td>${dados.NEGATIVAS}</td></tr>
<tr><td>Nada a assinalar</td><td>${dados.NADA_ASSINALAR}</td></tr>
<tr><td>Dados insuficientes</td><td>${dados.DADOS_INSUFICIENTES}</td></tr>
</table>
</#list>
<p><b>Planos de melhoria do ano letivo ${anoLectivoFormatado}</b></p>
<#list DadosPlanosMelhoria as plano>
<p><b>Situa&ccedil;&atilde;o negativa:</b> ${plano.SITUACAO_NEG_AUTO} ${plano.SITUACAO_NEG_MAN}</p>
<p><b>Plano de melhoria:</b> ${plano.PLANO_MELHORIA}</p>
<p><b>Recursos necess&aacute;rios:</b> ${plano.RECURSOS_NECESSARIOS}</p>
<#else>
<p>Sem planos de melhoria.</p>
</#list>
<p><b>Planos de melhoria do ano letivo anterior</b></p>
<#list DadosPlanosMelhoriaAnterior as plano>
<p><b>Situa&ccedil;&atilde;o negativa:</b> ${plano.SITUACAO_NEG_AUTO} ${plano.SITUACAO_NEG_MAN}</p>
<p><b>Plano de melhoria:</b> ${plano.PLANO_MELHORIA}</p>
<p><b>Recursos necess&aacute;rios:</b> ${plano.RECURSOS_NECESSARIOS}</p>
<p><b>Avalia&ccedil;&atilde;o do plano:</b> ${plano.AVALIACAO}</p>
<#else>
<p>Sem planos de melhoria no ano letivo anterior.</p>
</#list>
