/*
 * Lists the thirteen description areas of a curricular unit record as an enum whose toString gives
 * each area's Portuguese display title.
 */
package pt.bratevex.siges.entities.fuc;

public class DescAreasSys {

	public enum FucGerador {
		D01IDE,
		D02DET,
		D03CAR,
		D04DOC,
		D05ATE,
		D06APR,
		D07COM,
		D08CON,
		D09PLA,
		D10BIB,
		D11AVA,
		D12ENS,
		D13OUT;
		
		@Override
		public String toString() {
			if (this==D01IDE) {
				return "Identificação da Ficha de Unidade Curricular";
			} else if (this==D02DET) {
				return "Detalhes da Unidadade Curricular";
			} else if (this==D03CAR) {
				return "Carga Horária";
			} else if (this==D04DOC) {
				return "Docentes";
			} else if (this==D05ATE) {
				return "Atendimento";
			} else if (this==D06APR) {
				return "Apresentação da Unidade Curricular";
			} else if (this==D07COM) {
				return "Competências a Adquirir";
			} else if (this==D08CON) {
				return "Conteúdos Programáticos";
			} else if (this==D09PLA) {
				return "Planificação das Aulas";
			} else if (this==D10BIB) {
				return "Bibliografia";
			} else if (this==D11AVA) {
				return "Métodos de Avaliação";
			} else if (this==D12ENS) {
				return "Métodos de Ensino";
			} else if (this==D13OUT) {
				return "Outra";
			} else {
				return "";
			}
		}
	}

}
