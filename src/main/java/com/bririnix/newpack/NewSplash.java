/*
 * Decides at startup whether to run a first install, offer an update check or go straight to
 * HomeActivity, based on whether the local database already holds directory rows and whether the
 * device is online. A first install fetches the language list through InsertIdiomasData, which
 * reports back via Observer.update. Once the user picks a language, InsertAllData downloads the
 * content. An update check runs SearchUpdates, then passes the URLs the user accepts to
 * InsertUpdates. Each background job reports through listener callbacks that drive the shared
 * progress bar and percentage text and end in a dialog. The job objects are kept in fields so the
 * back-press dialog can cancel their tasks.
 */
package com.bririnix.newpack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrenia.activities.HomeActivity;
import com.renrenia.acts.ConnectionDetector;
import com.renrenia.db.DBAdapter;
import com.renrenia.objects.Actualizacoes;
import com.renrenia.objects.Agenda;
import com.renrenia.objects.Idioma;
import com.renrenia.objects.UtilFunctions;
import com.bririnix.caminha.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class NewSplash extends Activity implements Observer, 
InsertAllData.InsertAllDataListener, 
InsertUpdates.InsertUpdatesListener, 
SearchUpdates.SearchForUpdatesListener {

	private SharedPreferences pref;
	private DBAdapter db;
	private ProgressBar pbar;
	private TextView tvProgressBar;
	/**
	 * True when the database already has at least one directory row; it selects the update path
	 * instead of the first-install path.
	 */
	private boolean comDados = false;
	/**
	 * Index of the language ticked in the choice dialog. -1 means nothing has been ticked yet.
	 */
	private int radioButtonSelected = -1;
	/**
	 * Start time in milliseconds, set by both the install and the update start callbacks and read
	 * when logging the elapsed time.
	 */
	public long initialStartTime = 0;   

	private static final String CAPA_TAG = "CAPA_TAG";
	public static final String UPDATING_CURRENT_STATUS = "updating_current_status";
	public static final String UPDATING_STATUS_RESULT = "updating_status_result";
	public static final String UPDATING_STATUS_IS_FINISHED = "updating_status_is_finished";

	/**
	 * These four jobs are held as fields rather than locals so onBackPressed can reach their
	 * running tasks and cancel them.
	 */
	InsertIdiomasData insertIdiomas = null;
	InsertAllData insertAllData = null;
	SearchUpdates searchUpdates = null;
	InsertUpdates insertUpdates = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.new_capa);  

		pref = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
		// Applies the saved language before any dialog is built, so dialog texts come from that
		// locale's resources.
		setAppIdioma(pref);

		db = new DBAdapter(getApplicationContext()); 

		pbar = (ProgressBar) findViewById(R.id.progressBar);
		pbar.setVisibility(View.INVISIBLE);

		tvProgressBar = (TextView) findViewById(R.id.tvProgressBar);
		tvProgressBar.setVisibility(View.INVISIBLE);

		// The splash image is rescaled to the screen width before it becomes the background of the
		// root layout.
		findViewById(R.id.main_rl_nova_capa).setBackgroundDrawable(setBackgroundDrawable());

		comDados = db.getAllDirectorios().size() > 0;

		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

		// Four outcomes. Online with data asks about updates. Online without data starts a first
		// install. Offline with data goes home. Offline without data shows a dialog that closes
		// the app.
		if (cd.isConnectingToInternet()) {

			if (comDados) {

				showDialogVerificarActualizacoes();	
			}
			else {

				// Map bounds are written to preferences before the first download starts.
				setBBoxCoordinates();
				insertIdiomasData();		
			}
		}
		else {

			if (comDados) {
				goToHomeActivity();
			}
			else{				
				showDialogSemDadosSemInternet();
			}
		}


	}

	private void insertIdiomasData () {

		pbar.setVisibility(View.VISIBLE);

		insertIdiomas = new InsertIdiomasData(getApplicationContext());
		// The observer must be registered before execute, because onPostExecute notifies the
		// observers once and then the result is gone.
		insertIdiomas.addObserver(this);
		insertIdiomas.execute();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Runs on the UI thread from the task's onPostExecute. A null result means the server
		// reply lacked usable arrays, so the server-unavailable dialog is shown instead of the
		// language list.
		if (observable instanceof InsertIdiomasData) {

			pbar.setVisibility(View.INVISIBLE);

			if (data != null) {		
				// The unchecked cast relies on InsertIdiomasData passing its ArrayList<Idioma> as
				// the notify argument.
				handleIdiomas((ArrayList<Idioma>) data);
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);		
				builder.setTitle(getString(R.string.dialogTitleServidorIndisponivel));
				builder.setMessage(getString(R.string.dialogMessageServidorIndisponivel));
				builder.setPositiveButton(getString(R.string.OK), null);			
				builder.show();
			}			
		}
	}

	private void handleIdiomas (final ArrayList<Idioma> arrayIdiomas) {

		// Only the descriptions become dialog items, so list position is the link back to each
		// Idioma and its id.
		ArrayList<String> tem = new ArrayList<String>();

		for (int i = 0; i < arrayIdiomas.size(); i++) {
			tem.add(arrayIdiomas.get(i).descricao_idioma);
		}

		CharSequence[] items = tem.toArray(new CharSequence[tem.size()]);		

		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);
		dialog.setTitle(getResources().getString(R.string.Language));
		// No item is pre-checked (-1), so the user must tap one. The tap only records the index,
		// and nothing is acted on until Confirmar is pressed.
		dialog.setSingleChoiceItems(items, -1, new OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {			
				radioButtonSelected = which;
			}
		});
		dialog.setPositiveButton(getString(R.string.Confirmar), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {				
				int idiomaSelected = radioButtonSelected;
				// The dialog is not cancelable. With nothing ticked, a toast appears and the same
				// builder is shown again, so the user returns to the list until a choice is
				// confirmed.
				if ( idiomaSelected == -1) {
					Toast.makeText(getApplicationContext(), getString(R.string.select_a_language), Toast.LENGTH_SHORT).show();
					// Volta a mostrar a escolha ate ser seleccionado um idioma
					dialog.show();
				} else {		
					// commit writes the language id synchronously, so the next start
					// (setAppIdioma) and SearchUpdates will find it.
					pref.edit().putString("idIdioma", arrayIdiomas.get(idiomaSelected).id_idioma).commit();
					String lang = arrayIdiomas.get(idiomaSelected).id_idioma;

					Locale locale = new Locale(lang);

					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					// The locale is switched at once so the rest of this session uses the chosen
					// language without a restart.
					NewSplash.this.getBaseContext().getResources().updateConfiguration(config, NewSplash.this.getBaseContext()
							.getResources().getDisplayMetrics());	

					// The chosen language id is passed to InsertAllData, which reports progress
					// back through this activity's InsertAllDataListener methods.
					insertAllData = new InsertAllData(getApplicationContext(), NewSplash.this, lang);
					insertAllData.execute();
				}
			}
		});

		dialog.show();

		tvProgressBar.setVisibility(View.INVISIBLE);			
	}

	public void goToHomeActivity () {

		startActivity(new Intent(getApplicationContext(), HomeActivity.class));
		// finish removes the splash from the back stack, so Back in HomeActivity does not return
		// here.
		finish();
	}

	// Seta o idioma da app
	private void setAppIdioma (SharedPreferences pref) {

		if(pref.contains("idIdioma")) {								
			// The "en" default is not reached in practice, because the contains check above
			// guarantees the key exists.
			String lang = pref.getString("idIdioma", "en");
			Locale locale = new Locale(lang);

			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			this.getBaseContext().getResources().updateConfiguration(config, this.getBaseContext()
					.getResources().getDisplayMetrics());
		}
	}

	private void setBBoxCoordinates () {

		// Each bound is written in its own editor with an asynchronous apply.
		pref.edit().putString("topLat", getString(R.string.map_norte)).apply();
		pref.edit().putString("bottomLat", getString(R.string.map_sul)).apply();
		pref.edit().putString("rightLng", getString(R.string.map_este)).apply();
		pref.edit().putString("leftLng", getString(R.string.map_oeste)).apply();
	}

	private void deleteAllImages () {

		// Only the files directly inside the agenda image folder are removed. File.delete does not
		// remove a folder that still has contents, and its boolean result is ignored.
		String pathImages = Agenda.getFilePathImageAgenda(getApplicationContext());
		File folder = new File(pathImages);
		File[] listOfFiles = folder.listFiles();		
		// The folder may not exist yet.
		if (listOfFiles == null) {
			return;
		}

		for (int i = 0; i < listOfFiles.length; i++) {
			File file = listOfFiles[i];
			file.delete();
		}
	}


	@SuppressWarnings("deprecation")
	private Drawable setBackgroundDrawable() {

		DisplayMetrics metrics = new DisplayMetrics();
		// The screen width in pixels sets the target width of the scaled background.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;

		Drawable capa = getResources().getDrawable(R.drawable.splash_screen);    
		// Altura proporcional a largura do ecra
		int height = (capa.getIntrinsicHeight() * width) / capa.getIntrinsicWidth();
		// The cast needs splash_screen to resolve to a bitmap resource.
		Bitmap bitmap = ((BitmapDrawable) capa).getBitmap();
		return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	private void showDialogSemDadosSemInternet () {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.SemLigacao));
		builder.setMessage(getString(R.string.PrimeiraExecSemNet));
		// The dialog cannot be dismissed with Back. Both OK and the cancel listener finish the
		// activity, because without data or a connection the app has nothing to show.
		builder.setCancelable(false);		
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();	
			}
		});
		
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();				
			}
		});
		
		builder.show();		
	}

	private void showDialogVerificarActualizacoes () {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialogTitleVerificarActs));
		builder.setMessage(getString(R.string.dialogMessageVerificarActs));
		builder.setCancelable(false);		
		builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Uses the stored language, or "en" if none is saved, plus the municipality and
				// device key from resources. The results come back through
				// onFinishSearchingForUpdates.
				searchUpdates = new SearchUpdates(getApplicationContext(), 
						pref.getString("idIdioma", "en"), 
						getString(R.string.municipio), 
						getString(R.string.Key_device), 
						NewSplash.this);
				searchUpdates.execute();
			}
		});
		
		builder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goToHomeActivity();			
			}
		});
		
		builder.show();	
	}

	public void showDialogServidorIndisponivel () {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);			
		builder.setTitle(getString(R.string.dialogTitleServidorIndisponivel));
		builder.setMessage(getString(R.string.dialogMessageServidorIndisponivel));
		builder.setPositiveButton(getString(R.string.OK), null);		
		builder.show();

	}

	public void showDialogSemActualizacoes () {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialogTitleActualizado));
		builder.setMessage(getString(R.string.dialogMessageNoActs));
		builder.setCancelable(true);		
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				goToHomeActivity();				
			}
		});
		
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				goToHomeActivity();
				
			}
		});
		
		builder.show();
	}

	private void showDialogOcorreuUmErro (final boolean irHome) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialogTitleOcorreuUmErro));
		builder.setMessage(getString(R.string.dialogMessageOcorreuUmErro));
		// When irHome is true, the dialog cannot be cancelled and OK leads home. When false, the
		// user stays on the splash screen.
		builder.setCancelable(!irHome);		
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (irHome) {
					goToHomeActivity();
				}
				else {
					dialog.dismiss();
				}
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (irHome) {
					goToHomeActivity();
				}
				else {
					dialog.dismiss();
				}
			}
		});
		
		builder.show();
	}

	private void showDialogExistemActualizacoes (final ArrayList<Actualizacoes> arrayActualizacoes) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialogTitleExistemActs));
		builder.setMessage(getString(R.string.dialogMessageExistemActs));
		builder.setCancelable(false);		
		builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				ArrayList<String> arrayURLActs = new ArrayList<String>();                       // URL-S das actualizacoes a ser instaladas

				// Sorting by function name puts "agenda_categorias_chksum" before "agenda_chksum",
				// and likewise for the directorio pair, so InsertUpdates stores the new categories
				// before the items that refer to them.
				Collections.sort(arrayActualizacoes, new CompararActualizacoesFuncao ());	// Sort das actualizacoes pela Funcao		

				// Only these five function names are turned into download URLs, and any other
				// update in the list is dropped. After sorting, m_get_checksum comes last, after
				// the agenda and directorio entries.
				for (Actualizacoes act : arrayActualizacoes) {

					// String.matches does a full-string regular-expression match. These names
					// contain no special characters, so it acts as an equality test here.
					if (act.getFuncao().matches("agenda_categorias_chksum")) {
						arrayURLActs.add(act.getURLActualizacao(NewSplash.this.getApplicationContext()));
					}
					else if (act.getFuncao().matches("directorio_categorias_chksum")) {
						arrayURLActs.add(act.getURLActualizacao(NewSplash.this.getApplicationContext()));				
					}
					else if (act.getFuncao().matches("agenda_chksum")) {
						arrayURLActs.add(act.getURLActualizacao(NewSplash.this.getApplicationContext()));
					}
					else if (act.getFuncao().matches("directorio_chksum")) {
						arrayURLActs.add(act.getURLActualizacao(NewSplash.this.getApplicationContext()));
					}
					else if (act.getFuncao().matches("m_get_checksum")) {
						arrayURLActs.add(act.getURLActualizacao(NewSplash.this.getApplicationContext()));
					}
				}

				// The URL list keeps the sorted order, and InsertUpdates reports back through the
				// InsertUpdatesListener methods below.
				insertUpdates = new InsertUpdates(arrayURLActs, NewSplash.this.getApplicationContext(), NewSplash.this);
				insertUpdates.execute();
			}
		});
		
		builder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goToHomeActivity();
				dialog.dismiss();				
			}
		});
		
		builder.show();
	}

	private void showDialogActualizacoComSucesso () {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialogTitleActualizado));
		builder.setMessage(getString(R.string.dialogMessageActualizado));
		builder.setCancelable(true);		
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				goToHomeActivity();				
			}
		});

		builder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				goToHomeActivity();				
			}
		});

		builder.show();
	}

	/**************************************************************************************/
	/**************			CALLBACKS   		InsertUpdates 				***************/
	/**************************************************************************************/

	@Override
	public void onStartInsertingUpdates() {

		// The start time is recorded here so onFinishInsertingUpdates can log the duration.
		initialStartTime = System.currentTimeMillis();

		pbar.setVisibility(View.VISIBLE);
		tvProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProgressInsertingUpdates(String progress) {		

		// The progress value arrives already formatted as a string, and only the percent sign is
		// added.
		tvProgressBar.setText(progress + "%");		
	}

	@Override
	public void onFinishInsertingUpdates(String result) {

		pbar.setVisibility(View.INVISIBLE);
		// The text "Error" is the failure signal. On failure, the error dialog is shown with
		// irHome true, so the user still reaches HomeActivity with the existing data.
		if (result.matches("Error")) {
			tvProgressBar.setVisibility(View.INVISIBLE);
			showDialogOcorreuUmErro(true);
		}
		else {
			showDialogActualizacoComSucesso();
			tvProgressBar.setText("100%");
			// Integer division truncates the seconds: 12345 ms logs as 12 sec.
			Log.d(CAPA_TAG, " Install completed in: " + (System.currentTimeMillis() - initialStartTime) / 1000 + " sec");			
		}
	}

	/**************************************************************************************/
	/**************				CALLBACKS   InsertAllData				******************/
	/**************************************************************************************/

	@Override
	public void onStartInsertingData() {

		initialStartTime = System.currentTimeMillis();

		pbar.setVisibility(View.VISIBLE);

		tvProgressBar.setText("0%");
		tvProgressBar.setVisibility(View.VISIBLE);

	}

	@Override
	public void onProgressStatusUpdate(double progress) {

		// The format rounds to a whole number, so 42.6 is shown as "43%".
		tvProgressBar.setText(String.format("%.0f", progress) + "%");
	}

	@Override
	public void onFinishInsertingData(String response) {

		pbar.setVisibility(View.INVISIBLE);
		// A failed first install wipes the database and downloaded images. comDados is then false
		// on the next start, so the first-install path runs again instead of using partial data.
		if (response.matches("Error")) {

			tvProgressBar.setVisibility(View.INVISIBLE);
			db.deleteDataBase();
			deleteAllImages();
			// irHome is false here because there is no data yet, so the user stays on the splash
			// screen.
			showDialogOcorreuUmErro(false);
		}
		else {
			tvProgressBar.setText("100%");
			showDialogActualizacoComSucesso();
			Log.d(CAPA_TAG, " Install completed in: " + (System.currentTimeMillis() - initialStartTime) / 1000 + " sec");
		}	
	}

	/**************************************************************************************/
	/**************				CALLBACK SearchUpdates					******************/
	/**************************************************************************************/

	@Override
	public void onStartSearchingForUpdates() {

		pbar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFinishSearchingForUpdates(ArrayList<Actualizacoes> arrayActualizacoes) {

		pbar.setVisibility(View.INVISIBLE);

		// A null list and an empty list end the same way: the no-updates dialog, whose OK or
		// cancel leads home.
		if (arrayActualizacoes != null) {

			if (arrayActualizacoes.size() > 0) {

				showDialogExistemActualizacoes(arrayActualizacoes);
			}
			else {

				showDialogSemActualizacoes();
			}
		}
		else {

			showDialogSemActualizacoes();
		}
	}

	/**************************************************************************************/
	/**************			FIM CALLBACK SearchUpdates					******************/
	/**************************************************************************************/

	@Override
	public void onBackPressed() {

		AlertDialog.Builder builder = new AlertDialog.Builder(NewSplash.this);
		builder.setTitle(getString(R.string.dialogTitlePretendeSair));
		builder.setMessage(getString(R.string.dialogMessagePretendeSair));
		builder.setCancelable(false);

		builder.setPositiveButton(getString(R.string.Yes), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Each job is cancelled only when both the holder and its task reference exist.
				// cancel(true) may also interrupt a running doInBackground, and the references are
				// cleared afterwards.
				if (insertIdiomas != null && insertIdiomas.getIdiomasAsync != null) {
					insertIdiomas.getIdiomasAsync.cancel(true);
					insertIdiomas.getIdiomasAsync = null;
					insertIdiomas = null;
				}

				if (insertAllData != null && insertAllData.asyncTask != null) {
					insertAllData.asyncTask.cancel(true);
					insertAllData.asyncTask = null;
					insertAllData = null;
				}

				if (insertUpdates != null && insertUpdates.asyncTask != null) {
					insertUpdates.asyncTask.cancel(true);
					insertUpdates.asyncTask = null;
					insertUpdates = null;
				}

				if (searchUpdates != null && searchUpdates.searchAsync != null) {
					searchUpdates.searchAsync.cancel(true);
					searchUpdates.searchAsync = null;
					searchUpdates = null;
				}

				dialog.dismiss();
				finish();

			}
		});
		// No opens no handler, so the dialog just closes and any running job continues.
		builder.setNegativeButton(getString(R.string.No), null);
		builder.show();

	}

	@Override
	protected void onDestroy () {

		// Detaches the drawables under the root layout before the views are released, then the
		// fields are cleared.
		UtilFunctions.unbindDrawables(findViewById(R.id.main_rl_nova_capa));

		pref = null;
		pbar = null;
		tvProgressBar = null;  
		db = null;	

		super.onDestroy();
	}

	/**
	 * Sorts updates by function name with String.compareTo, which is case-sensitive and compares
	 * character by character, so uppercase letters sort before lowercase.
	 */
	protected class CompararActualizacoesFuncao implements Comparator<Actualizacoes>{

		@Override
		public int compare(Actualizacoes act1, Actualizacoes act2) {
			return act1.getFuncao().compareTo(act2.getFuncao());
		}

	}
}
