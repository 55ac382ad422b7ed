/*
 * Carries the outcome of an update run in public fields: four flags and three lists of
 * Actualizacoes. The no-arg constructor keeps the field defaults (ligacao and primeira_act false,
 * actualizacoes and dados_db true, lists null); the other constructor sets every field but
 * primeira_act.
 */
package com.renrenia.acts;

import com.renrenia.objects.Actualizacoes;

import java.util.ArrayList;

public class ResultadoActualizacao {

	public boolean ligacao = false;
	public boolean actualizacoes = true;
	public boolean primeira_act = false;
	public boolean dados_db = true;
	public ArrayList<Actualizacoes> array_eliminar;
	public ArrayList<Actualizacoes> array_actualizar;
	public ArrayList<Actualizacoes> array_alteradas;
	
	public ResultadoActualizacao(){}
	
	/**
	 * actualizacoes is a Boolean that is unboxed on assignment, so passing null throws
	 * NullPointerException; the lists are stored as given, not copied.
	 */
	public ResultadoActualizacao( Boolean actualizacoes, boolean dados_db, ArrayList<Actualizacoes> array_alteradas, 
								ArrayList<Actualizacoes> array_actualizar, ArrayList<Actualizacoes> array_eliminar,  boolean ligacao){
		
		this.actualizacoes = actualizacoes;
		this.dados_db = dados_db;
		this.array_alteradas = array_alteradas;
		this.array_actualizar = array_actualizar;
		this.array_eliminar = array_eliminar;
		this.ligacao = ligacao;

	}
	
	public void setActualizacoes( Boolean actualizacoes){
		this.actualizacoes = actualizacoes;
	}
	
	public void setDadosDb( Boolean dados_db){
		this.dados_db = dados_db;
	}
	
	public void setArrayEliminar( ArrayList<Actualizacoes> array_eliminar){
		this.array_eliminar = array_eliminar;
	}
	
	public void setArrayActualizar( ArrayList<Actualizacoes> array_actualizar){
		this.array_actualizar = array_actualizar;
	}
	
	public void setArrayAlteradas( ArrayList<Actualizacoes> array_alteradas){
		this.array_alteradas = array_alteradas;
	}

}
