<p>N&uacute;mero de unidades curriculares do curso em ${anoLectivoFormatado} por taxa de aprova&ccedil;&atilde;o.</p>
<#list DadosAprovacoesUC as dados>
<table border="1" width="100%" cellpadding="2">
<tr><th>Taxa de aprova&ccedil;&atilde;o</th><th>&gt;= 90%</th><th>75% a 89%</th><th>&lt; 75%</th></tr>
<tr><td>Sobre os avaliados</td><td>${dados.taxaAproAvaliadosSup90}</td><td>${dados.taxaAproAvaliadosEntre75e89}</td><td>${dados.taxaAproAvaliadosInf75}</td></tr>
<tr><td>Sobre os inscritos</td><td>${dados.taxaAproInscritosSup90}</td><td>${dados.taxaAproInscritosEntre75e89}</td><td>${dados.taxaAproInscritosInf75}</td></tr>
</table>
<#else>
<p>Sem dados de aprova&ccedil;&otilde;es nas unidades curriculares do curso.</p>
</#list>
