/*
 * A mapsforge map marker that groups agenda entries at one location. It is placed at the first
 * entry's coordinates, entries are added or removed by id, and every accessor is synchronized on
 * the item.
 */
package com.renrenia.showlocation;

import com.renrenia.objects.Agenda;

import java.util.ArrayList;

import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;

public class MyOverlayItemAgenda extends OverlayItem {

	private double longitude;
	private double latitude;
	private ArrayList<Agenda> arrayAgendas;

	public MyOverlayItemAgenda(ArrayList<Agenda> arrayAgendas) {

		this.title = "agenda";
		this.snippet = "agenda";

		this.arrayAgendas = arrayAgendas;

		// The constructor requires a non-empty list with numeric lat and lon strings, otherwise it
		// throws.
		this.latitude = Double.parseDouble(this.arrayAgendas.get(0).lat);
		this.longitude = Double.parseDouble(this.arrayAgendas.get(0).lon);

		// Later calls to setLatitude or setLongitude do not move this point.
		this.point = new GeoPoint(this.latitude, this.longitude);

	}

	public synchronized ArrayList<Agenda> getArrayAgendas() {
		return arrayAgendas;
	}

	/**
	 * The given list replaces the current one by reference, and the marker position is not
	 * recomputed.
	 */
	public synchronized void setArrayAgendas(ArrayList<Agenda> arrayAgendas) {
		this.arrayAgendas = arrayAgendas;
	}

	public synchronized double getLatitude() {
		return latitude;
	}

	public synchronized void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public synchronized double getLongitude() {
		return longitude;
	}

	public synchronized void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public synchronized void addAgenda(Agenda newAgd) {
		this.arrayAgendas.add(newAgd);
	}

	/**
	 * The break after the first match means only one entry with that id is removed, even if
	 * duplicates were added.
	 */
	public synchronized void removeAgenda(Agenda delAgenda) {
		int id = delAgenda.id;
		for (int i = 0; i < arrayAgendas.size(); i++) {
			if (id == arrayAgendas.get(i).id) {
				arrayAgendas.remove(i);
				break;
			}
		}
	}

}
