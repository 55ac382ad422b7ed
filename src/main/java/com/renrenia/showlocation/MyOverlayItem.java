/*
 * A mapsforge map marker that groups directory entries at one spot. The constructor places it at
 * the first entry's lat/lon strings, and entries can later be added or removed by id. Every
 * accessor is synchronized on the item, so only one call at a time touches the list or the
 * coordinates.
 */
package com.renrenia.showlocation;

import com.renrenia.objects.Directorio;

import java.util.ArrayList;

import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;

public class MyOverlayItem extends OverlayItem {

	private double longitude;
	private double latitude;
	private ArrayList<Directorio> arrayDirectorios;

	public MyOverlayItem(ArrayList<Directorio> arrayDirectorios) {

		this.title = "directorio";
		this.snippet = "directorio";

		this.arrayDirectorios = arrayDirectorios;

		// The list must be non-empty, or get(0) throws, and lat and lon must parse as numbers.
		this.latitude = Double.parseDouble(this.arrayDirectorios.get(0).lat);
		this.longitude = Double.parseDouble(this.arrayDirectorios.get(0).lon);

		// The point is fixed here, and setLatitude and setLongitude later change only the stored
		// numbers, not the point.
		this.point = new GeoPoint(this.latitude, this.longitude);

	}

	public synchronized ArrayList<Directorio> getArrayDirectorios() {
		return arrayDirectorios;
	}

	public synchronized void setArrayDirectorios(
			ArrayList<Directorio> arrayDirectorios) {
		this.arrayDirectorios = arrayDirectorios;
	}

	/**
	 * Nothing checks for duplicates, so the same id can be added twice.
	 */
	public synchronized void addDirectorio(Directorio newDir) {
		this.arrayDirectorios.add(newDir);
	}

	/**
	 * Matches on idDirectorio rather than equals and removes only the first match. When nothing
	 * matches, the list is left unchanged.
	 */
	public synchronized void removeDirectorio(Directorio newDir) {
		int idDirectorio = newDir.idDirectorio;
		for (int i = 0; i < arrayDirectorios.size(); i++) {
			if (idDirectorio == arrayDirectorios.get(i).idDirectorio) {
				arrayDirectorios.remove(i);
				break;
			}
		}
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
}
