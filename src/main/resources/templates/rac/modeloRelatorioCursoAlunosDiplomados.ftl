<p>Curso: <b>${nomeCurso}</b> (${cd_curso}) - Ano letivo ${anoLectivoFormatado}</p>
<#list DadosAlunosDiplomados as dados>
<table border="1" width="100%" cellpadding="2">
<tr><td>Dura&ccedil;&atilde;o do curso (anos)</td><td>${dados.nrDuracaoCurso}</td></tr>
<tr><td>Inscritos no 1.&ordm; ano</td><td>${dados.nrInscritos1Ano}</td></tr>
<tr><td>Inscritos no 2.&ordm; ano</td><td>${dados.nrInscritos2Ano}</td></tr>
<tr><td>Inscritos no 3.&ordm; ano</td><td>${dados.nrInscritos3Ano}</td></tr>
<tr><td>Inscritos no &uacute;ltimo ano do curso</td><td>${dados.nrInscritosDuracaoCurso}</td></tr>
<tr><td>Diplomados</td><td>${dados.graduados}</td></tr>
<tr><td>Diplomados em 1 ano</td><td>${dados.graduados1Ano}</td></tr>
<tr><td>Diplomados em 2 anos</td><td>${dados.graduados2Anos}</td></tr>
<tr><td>Diplomados em 3 anos</td><td>${dados.graduados3Anos}</td></tr>
<tr><td>Diplomados em 4 anos</td><td>${dados.graduados4Anos}</td></tr>
<tr><td>Diplomados em 5 anos</td><td>${dados.graduados5Anos}</td></tr>
<tr><td>Diplomados em 6 ou mais anos</td><td>${dados.graduados6Anos}</td></tr>
<tr><td>Diplomados na dura&ccedil;&atilde;o do curso</td><td>${dados.nrGraduadoDuracaoCurso}</td></tr>
<tr><td>M&eacute;dia final dos diplomados</td><td>${dados.media}</td></tr>
<tr><td>Taxa de aprova&ccedil;&atilde;o na dura&ccedil;&atilde;o do curso (%)</td><td>${dados.taxaAprovacaoDuracaoCurso}</td></tr>
<tr><td>Taxa de conclus&atilde;o na dura&ccedil;&atilde;o do curso (%)</td><td>${dados.taxaConclusaoDuracaoCurso}</td></tr>
</table>
<#else>
<p>Sem dados de alunos do curso no ano letivo.</p>
</#list>
