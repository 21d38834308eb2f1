/*
 * Lets a user collect photos for a delivery trip, or for one document on it, and store them in the
 * local database. onCreate reads the trip, the optional document and the action strings from the
 * launch intent, builds the header, empty view and grid, then opens the add-photo dialog. Each
 * camera or picker result lands in launchActivity's callback, which appends a bitmap to IMAGES and
 * redraws the grid. Saving turns IMAGES into numbered DeliveryTripImage rows plus one
 * DeliveryTripLog and writes them on an RxJava io thread; success finishes with PHOTOS true, while
 * the back button finishes with PHOTOS false.
 */
package com.solrinix.gendeliverydrop.view;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendeliverydrop.R;
import com.solrinix.gendeliverydrop.SplashActivity;
import com.solrinix.gendeliverydrop.view.widget.GridImageAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.view.BoldDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * ErrorDialog, SuccessDialog, StatusView, publishStatus, Binding and dialogX are not declared in
 * this class, so they come from MyAppActivity or its ancestors.
 */
public class TakePhotosActivity extends MyAppActivity {
	/**
	 * Set to this in onCreate, then used as the Context and as the activity to finish, including
	 * from lambdas and Rx callbacks.
	 */
	private MyAppActivity curActivity = null;

	/**
	 * Optional document on the trip; when null, images and the log carry only the trip keys CO,
	 * BRANCH and SHEETNO.
	 */
	private DeliveryTripDetl CurrentTripItem;
	/**
	 * Required: DisplayResults closes the screen through Out when it is null, and saving reads its
	 * keys.
	 */
	private DeliveryTrip CurrentTrip;
	private GridView listDoc;
	private LOCAL_SESSION session;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Bitmaps collected so far, held only in memory; the grid adapter shows this same list and
	 * saving converts each entry in list order.
	 */
	private final List<Bitmap> IMAGES = new ArrayList<>();
	private TextView MessageEmpty;
	/**
	 * Empty by default; an empty value is logged as PHOTOS.
	 */
	private String ACTION = "";
	/**
	 * When non-empty it replaces the header title, skips the notes dialog on save and becomes the
	 * log comment.
	 */
	private String ACTION_COMMENT = "";
	private View EmptyView;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_take_photos);
		// Order matters: DB_INI fills the fields the header reads, and loadEmpty_Controls and
		// loadMain_Controls find the views that DisplayResults toggles, so only then is the grid
		// drawn and the add-photo dialog opened; any exception is shown as a toast.
		try {
			Binding (SplashActivity.class);
			curActivity = this;
			session = new LOCAL_SESSION (curActivity);
			DB_INI ();
			getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			loadHeader_Controls ();
			loadEmpty_Controls ();
			loadMain_Controls ();
			DisplayResults ();
			TakePic ();
		} catch (Exception ex) {
			ex.fillInStackTrace ();
			Toast.makeText (this, "Window Error: " + ex.getMessage (), Toast.LENGTH_LONG).show ();
		}
	}

	/**
	 * Status "0" with PHOTOS false tells the caller nothing was saved, while ACTION and
	 * ACTION_COMMENT go back unchanged.
	 */
	void Out () {
		Intent output = new Intent ();
		output.putExtra ("Status", "0");
		output.putExtra ("PHOTOS", false);
		output.putExtra ("ACTION", ACTION);
		output.putExtra ("ACTION_COMMENT", ACTION_COMMENT);
		setResult (RESULT_OK, output);
		this.curActivity.finish ();
	}

	/**
	 * Copies the launch extras into fields; a missing or null ACTION or ACTION_COMMENT ends up as
	 * an empty string, so later isEmpty checks on them never see null.
	 */
	void DB_INI () {
		Bundle extras = getIntent ().getExtras ();
		if (extras != null) {
			if (extras.containsKey ("ACTION")) {
				ACTION = extras.getString ("ACTION");
			}
			if (extras.containsKey ("ACTION_COMMENT")) {
				ACTION_COMMENT = extras.getString ("ACTION_COMMENT");
			}
			if (extras.containsKey ("DOCUMENT")) {
				CurrentTripItem = (DeliveryTripDetl) extras.get ("DOCUMENT");
			}
			if (extras.containsKey ("TRIP")) {
				CurrentTrip = (DeliveryTrip) extras.get ("TRIP");
			}
		}
		if (ACTION == null) {
			ACTION = "";
		}
		if (ACTION_COMMENT == null) {
			ACTION_COMMENT = "";
		}

		// When no profile or database name is loaded in the shared session, it is rebuilt from the
		// app id and the user code held by the local session.
		if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty ()) {
			GLOBAL_SESSION.ini (curActivity, session.APP_ID);
			GLOBAL_SESSION.LoadLocalParameters (curActivity, session.USERCODE);
		}
	}

	void loadHeader_Controls () {
		TextView labTitle = findViewById (R.id.txtHeader);
		// Title precedence: a given ACTION_COMMENT, else the document number, else the trip sheet
		// number, or just the prefix when there is no trip.
		if (ACTION_COMMENT.isEmpty ()) {
			if (CurrentTripItem == null) {
				labTitle.setText (Html.fromHtml ("New Trip Photos: #" + (CurrentTrip == null ? "" : CurrentTrip.SHEETNO)));
			} else {
				labTitle.setText (Html.fromHtml ("New Document Photos: #" + CurrentTripItem.DOCNO));
			}
		} else {
			labTitle.setText (Html.fromHtml (ACTION_COMMENT));
		}

		Button btnDone = findViewById (R.id.btnDone);
		btnDone.setVisibility (View.VISIBLE);
		btnDone.setText (Utils.fromHtml ("Save"));

		Button btnBack = findViewById (R.id.btnBack);
		btnBack.setOnClickListener (v -> Out ());
		// Save either asks for notes first or saves at once, depending on ACTION_COMMENT.
		btnDone.setOnClickListener (view -> SaveTripImages ());
	}

	void loadEmpty_Controls () {
		this.EmptyView = findViewById (R.id.EmptyForm);
		this.MessageEmpty = findViewById (R.id.txtEmpty);
		ImageView image_in = findViewById (R.id.imgEmpty);
		Utils.DisplayImage (this.curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, image_in);
	}

	/**
	 * Shows the image grid or the empty form, never both; the empty message text is reset on every
	 * call.
	 */
	private void ShowRecords (boolean show) {
		this.MessageEmpty.setText (Html.fromHtml ("No Images Found!!"));
		if (show) {
			this.listDoc.setVisibility (View.VISIBLE);
			this.EmptyView.setVisibility (View.GONE);
		} else {
			this.listDoc.setVisibility (View.GONE);
			this.EmptyView.setVisibility (View.VISIBLE);
		}
	}

	void loadMain_Controls () {
		FloatingActionButton btnAdd = findViewById (R.id.btnAdd);
		listDoc = findViewById (R.id.lstRecords);
		swipeRefreshLayout = findViewById (R.id.swiperefresh);

		btnAdd.setOnClickListener (view -> TakePic ());

		// Refreshing only clears the spinner and redraws from IMAGES; nothing is reloaded from
		// storage.
		swipeRefreshLayout.setOnRefreshListener (() -> {
			swipeRefreshLayout.setRefreshing (false);
			DisplayResults ();
		});
	}

	/**
	 * Builds a new adapter over IMAGES on every call. With no trip there is nothing to attach
	 * photos to, so the screen closes through Out.
	 */
	void DisplayResults () {
		if (CurrentTrip != null) {
			GridImageAdapter adapter = new GridImageAdapter (curActivity, IMAGES);
			listDoc.setAdapter (adapter);
			// Deletes the bitmap at the tapped position and redraws; removing position 1 of three
			// images leaves two, shown by a fresh adapter.
			adapter.setOnManipulationListener ((view, position) -> {
				try {
					Bitmap temp = IMAGES.get (position);
					if (temp != null) {
						IMAGES.remove (temp);
						DisplayResults ();
					}
				} catch (Exception ex) {
					ErrorDialog (ex.getMessage ());
				}
			});
			// An empty list swaps the grid for the empty form.
			ShowRecords (!IMAGES.isEmpty ());
		} else {
			Out ();
		}
	}

	/**
	 * Offers capture or pick in one dialog; both choices dismiss it and launch through
	 * launchActivity, so both results arrive in the same callback.
	 */
	private void TakePic () {
		BoldDialog dg = new BoldDialog (curActivity, Gravity.CENTER);
		dg.setContentView (R.layout.dialog_browser_options);

		ImageButton btnClose = dg.findViewById (R.id.btnClose);
		TextView lblTitle = dg.findViewById (R.id.lblTitle);
		Button btnSelectPicture = dg.findViewById (R.id.btnSelect);
		Button btnTakePicture = dg.findViewById (R.id.btnCapture);

		lblTitle.setText ("Add Photo");
		btnClose.setOnClickListener (v -> dg.dismiss ());
		
		btnTakePicture.setOnClickListener (v -> {
			dg.dismiss ();
			try {
				// Utils.workPermissions is called with CAMERA before the capture intent launches;
				// an exception from either call only shows a toast and no photo is taken.
				Utils.workPermissions (this, new String[]{Manifest.permission.CAMERA});
				Intent cameraIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
				launchActivity.launch (cameraIntent);
			} catch (Exception ex) {
				Toast.makeText (curActivity, ex.getMessage (), Toast.LENGTH_LONG).show ();
			}
		});

		btnSelectPicture.setOnClickListener (v -> {
			dg.dismiss ();
			try {
				// setAction replaces the capture action, so this launches an ACTION_GET_CONTENT
				// picker limited to openable image content.
				Intent pickIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
				pickIntent.setAction (Intent.ACTION_GET_CONTENT);
				pickIntent.addCategory (Intent.CATEGORY_OPENABLE);
				pickIntent.setType ("image/*");
				launchActivity.launch (pickIntent);
			} catch (Exception ex) {
				Toast.makeText (curActivity, ex.getMessage (), Toast.LENGTH_LONG).show ();
			}
		});
		dg.show ();
	}

	/**
	 * Registered in a field initializer so the launcher exists before the activity starts, as
	 * AndroidX requires. The callback first lets a returned Status drive dialogs or navigation,
	 * then adds any returned image to IMAGES and redraws.
	 */
	protected ActivityResultLauncher<Intent> launchActivity =
			registerForActivityResult (
					new ActivityResultContracts.StartActivityForResult (),
					((ActivityResult result) -> {
						session = new LOCAL_SESSION (curActivity);
						// A cancelled capture or pick returns a code other than RESULT_OK and
						// changes nothing.
						if (result.getResultCode () == RESULT_OK) {
							Intent receivedIntent = result.getData ();
							if (receivedIntent != null) {
								String result_status = "";
								String result_message = "";
								Bundle extras = receivedIntent.getExtras ();
								if (extras != null) {
									if (extras.containsKey ("Status")) {
										result_status = extras.getString ("Status");
									}
									if (extras.containsKey ("Message")) {
										result_message = extras.getString ("Message");
									}
									// MSG is read after Message, so when both are present MSG
									// wins.
									if (extras.containsKey ("MSG")) {
										result_message = extras.getString ("MSG");
									}
								}
								// With no Status extra the status stays empty, no case matches and
								// only the image handling below runs.
								switch (Objects.requireNonNull (result_status).toLowerCase ()) {
									case "0":  //  success
										if (!result_message.isEmpty ()) {
											SuccessDialog (result_message);
										}
										break;
									case "1":  //  error message
										if (!result_message.isEmpty ()) {
											ErrorDialog (result_message);
										}
										break;
									case "x":  //  close this screen
										curActivity.finish ();
										break;
									case "xx":  // close and return to splash
										// Reloads the shared session before the splash screen
										// starts, then closes this screen.
										DB_INI ();
										Intent splash = new Intent (curActivity, SplashActivity.class);
										startActivity (splash);
										curActivity.finish ();
										break;
								}

								// camera returns a thumbnail in the extras, the picker returns a content uri
								// (its extras, if any, hold no thumbnail)
								if (receivedIntent.getExtras () != null && receivedIntent.getExtras ().get ("data") != null) {
									Bitmap imageBitmap = (Bitmap) receivedIntent.getExtras ().get ("data");
									if (imageBitmap != null) {
										IMAGES.add (imageBitmap);
									}
								} else if (receivedIntent.getData () != null) {
									// If the uri cannot be opened, stream stays null and
									// decodeStream returns null, so no image is added.
									InputStream stream = null;
									try {
										stream = getContentResolver ().openInputStream (receivedIntent.getData ());
									} catch (FileNotFoundException e) {
										e.fillInStackTrace ();
									}
									Bitmap image = BitmapFactory.decodeStream (stream);
									try {
										if (stream != null) stream.close ();
									} catch (IOException e) {
										e.fillInStackTrace ();
									}
									if (image != null) {
										IMAGES.add (image);
									}
								}

								// Redraws after every accepted result, even when no bitmap was
								// added.
								DisplayResults ();
							}
						}
					}));

	/**
	 * Both branches save the same way: with no ACTION_COMMENT a notes dialog first collects the
	 * log comment; otherwise the save runs at once with ACTION_COMMENT as the comment.
	 */
	void SaveTripImages () {
		if (this.ACTION_COMMENT.isEmpty ()) {
			BoldDialog dg = new BoldDialog (curActivity, Gravity.CENTER);
			dg.setContentView (R.layout.dialog_notes);

			ImageButton btnClose = dg.findViewById (R.id.btnClose);
			TextView lblTag = dg.findViewById (R.id.message);
			TextInputEditText txtNotes = dg.findViewById (R.id.txtNotes);
			Button btnSubmit = dg.findViewById (R.id.btnSubmit);

			lblTag.setText (Html.fromHtml ("<b>Please Enter Notes</b>"));
			txtNotes.requestFocus ();

			btnClose.setOnClickListener (v -> dg.dismiss ());

			btnSubmit.setOnClickListener (v -> {
				try {
					// Nothing is written without at least one image; an empty list only shows an
					// error and leaves the notes dialog open.
					if (!this.IMAGES.isEmpty ()) {
						String notes = Objects.requireNonNull (txtNotes.getText ()).toString ();
						Date TODAY = new Date ();
						List<DeliveryTripImage> ImgList = new ArrayList<> ();
						int lastLine = GLOBAL_SESSION.myDB.getLastImageLine (CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO);
						int lastGROUP = GLOBAL_SESSION.myDB.getLastImageGroup (CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO) + 1;
						for (Bitmap img : this.IMAGES) {
							lastLine = lastLine + 1;
							ByteArrayOutputStream baos = new ByteArrayOutputStream ();
							// PNG is lossless, so the quality argument 0 is ignored and the bytes
							// keep full detail.
							img.compress (Bitmap.CompressFormat.PNG, 0, baos);
							byte[] IMAGE_DATA = baos.toByteArray ();
							DeliveryTripImage image = new DeliveryTripImage ();
							image.CO = CurrentTrip.CO;
							image.BRANCH = CurrentTrip.BRANCH;
							image.SHEETNO = CurrentTrip.SHEETNO;
							// Document keys are set only for document photos; trip photos leave
							// them at the DeliveryTripImage defaults.
							if (CurrentTripItem != null) {
								image.TXTP = CurrentTripItem.TXTP;
								image.DOCNO = CurrentTripItem.DOCNO;
								image.DISPATCHNO = CurrentTripItem.DISPATCHNO;
							}
							image.GROUP = String.valueOf (lastGROUP);
							image.NOTES = "Photo" + lastLine;
							image.ImageType = ".PNG";
							image.STATUS = "0";
							image.LINENO = lastLine;
							image.ImageData = IMAGE_DATA;
							ImgList.add (image);
						}
						DeliveryTripLog log = new DeliveryTripLog ();
						log.CO = this.CurrentTrip.CO;
						log.BRANCH = this.CurrentTrip.BRANCH;
						log.SHEETNO = this.CurrentTrip.SHEETNO;
						if (CurrentTripItem != null) {
							log.TXTP = CurrentTripItem.TXTP;
							log.TXTP_DESC = CurrentTripItem.TXTP_DESC;
							log.DOCNO = CurrentTripItem.DOCNO;
							log.DISPATCHNO = CurrentTripItem.DISPATCHNO;
						}
						log.LOGDATE = Utils.dateFormat.format (TODAY);
						log.LOGTIME = Utils.timeFormat.format (TODAY);
						log.LOGUSER = session.USERCODE;
						log.ACTION = this.ACTION.isEmpty () ? "PHOTOS" : this.ACTION;
						log.COMMENT = notes;
						log.ACTIONVALUE = String.valueOf (lastGROUP);
						// The log records the position currently held in the shared session.
						log.Longitude = GLOBAL_SESSION.LONGITUDE;
						log.Latitude = GLOBAL_SESSION.LATITUDE;

						StatusView (true, "Please Wait...");
						// The database work runs on an io thread and its result is delivered on
						// the main thread, where views can be touched.
						Observable
								.fromCallable (() -> {
									SparseArray<String> sparseArray = new SparseArray<> ();
									try {
										publishStatus ("Saving...");
										// Writes are chained: the log is written only after the
										// images succeed, and the trip head is flagged
										// NEEDS_UPLOAD Y only after both. Status 0 means success;
										// E-01, E-1 and E-0006 mark image failure, log failure and
										// an exception, with the message in entry 1.
										if (GLOBAL_SESSION.myDB.createDeliveryTripImages (ImgList)) {
											if (GLOBAL_SESSION.myDB.updateDeliveryTripLog (log)) {
												CurrentTrip.NEEDS_UPLOAD = "Y";
												GLOBAL_SESSION.myDB.updateDELTripSheetHead (CurrentTrip);
												sparseArray.put (0, "0");
												sparseArray.put (1, "Trip Images Saved");
											} else {
												sparseArray.put (0, "E-1");
												sparseArray.put (1, "Failed To Save Trip Log locally");
											}
										} else {
											sparseArray.put (0, "E-01");
											sparseArray.put (1, "Failed To Save Images To Local DB");
										}
									} catch (Exception ex) {
										ex.fillInStackTrace ();
										sparseArray.put (0, "E-0006");
										sparseArray.put (1, ex.getMessage ());
									}
									return sparseArray;
								})
								.subscribeOn (Schedulers.io ())
								.observeOn (AndroidSchedulers.mainThread ())
								.subscribe (new Observer<SparseArray<String>> () {
									@Override
									public void onSubscribe (@io.reactivex.rxjava3.annotations.NonNull Disposable d) {}

									// Hides the wait view first; status 0 returns PHOTOS true with
									// the echoed action fields and closes, while any other or
									// empty status shows the message.
									@Override
									public void onNext (@io.reactivex.rxjava3.annotations.NonNull SparseArray<String> value) {
										StatusView (false, "");
										try {
											String STATUS = Utils.Number_Map_String (value, 0);
											String MSG = Utils.Number_Map_String (value, 1);
											if (!STATUS.isEmpty ()) {
												if (STATUS.equalsIgnoreCase ("0")) {
													dg.dismiss ();
													Intent output = new Intent ();
													output.putExtra ("Status", "0");
													output.putExtra ("PHOTOS", true);
													output.putExtra ("ACTION", ACTION);
													output.putExtra ("ACTION_COMMENT", ACTION_COMMENT);
													setResult (RESULT_OK, output);
													curActivity.finish ();
												} else {
													ErrorDialog (MSG);
												}
											} else {
												ErrorDialog (MSG);
											}
										} catch (Exception ex) {
											ErrorDialog (ex.getMessage ());
										}
									}

									@Override
									public void onError (@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
										ErrorDialog (e.getMessage ());
									}

									@Override
									public void onComplete () {}
								});
						// subscribe returns as soon as the work is scheduled, so the notes dialog
						// closes here before the save finishes; the outcome then appears from
						// onNext or onError.
						dg.dismiss ();
					} else {
						ErrorDialog ("Please Add Photos!");
					}
				} catch (Exception ex) {
					Toast.makeText (curActivity, ex.getMessage (), Toast.LENGTH_LONG).show ();
				}
			});

			dg.show ();
		} else {
			// Same save as above without a notes dialog; ACTION_COMMENT is written as the log
			// comment.
			try {
				if (!this.IMAGES.isEmpty ()) {
					Date TODAY = new Date ();
					List<DeliveryTripImage> ImgList = new ArrayList<> ();
					// Numbering follows the same rule as the notes branch: lines continue from the
					// stored maximum and the whole batch shares one new group.
					int lastLine = GLOBAL_SESSION.myDB.getLastImageLine (CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO);
					int lastGROUP = GLOBAL_SESSION.myDB.getLastImageGroup (CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO) + 1;
					for (Bitmap img : this.IMAGES) {
						lastLine = lastLine + 1;
						ByteArrayOutputStream baos = new ByteArrayOutputStream ();
						img.compress (Bitmap.CompressFormat.PNG, 0, baos);
						byte[] IMAGE_DATA = baos.toByteArray ();
						DeliveryTripImage image = new DeliveryTripImage ();
						image.CO = CurrentTrip.CO;
						image.BRANCH = CurrentTrip.BRANCH;
						image.SHEETNO = CurrentTrip.SHEETNO;
						if (CurrentTripItem != null) {
							image.TXTP = CurrentTripItem.TXTP;
							image.DOCNO = CurrentTripItem.DOCNO;
							image.DISPATCHNO = CurrentTripItem.DISPATCHNO;
						}
						image.GROUP = String.valueOf (lastGROUP);
						image.NOTES = "Photo" + lastLine;
						image.ImageType = ".PNG";
						image.STATUS = "0";
						image.LINENO = lastLine;
						image.ImageData = IMAGE_DATA;
						ImgList.add (image);
					}
					DeliveryTripLog log = new DeliveryTripLog ();
					log.CO = this.CurrentTrip.CO;
					log.BRANCH = this.CurrentTrip.BRANCH;
					log.SHEETNO = this.CurrentTrip.SHEETNO;
					if (CurrentTripItem != null) {
						log.TXTP = CurrentTripItem.TXTP;
						log.TXTP_DESC = CurrentTripItem.TXTP_DESC;
						log.DOCNO = CurrentTripItem.DOCNO;
						log.DISPATCHNO = CurrentTripItem.DISPATCHNO;
					}
					log.LOGDATE = Utils.dateFormat.format (TODAY);
					log.LOGTIME = Utils.timeFormat.format (TODAY);
					log.LOGUSER = session.USERCODE;
					log.ACTION = this.ACTION.isEmpty () ? "PHOTOS" : this.ACTION;
					log.COMMENT = this.ACTION_COMMENT;
					log.ACTIONVALUE = String.valueOf (lastGROUP);
					log.Longitude = GLOBAL_SESSION.LONGITUDE;
					log.Latitude = GLOBAL_SESSION.LATITUDE;

					StatusView (true, "Please Wait...");
					Observable
							.fromCallable (() -> {
								SparseArray<String> sparseArray = new SparseArray<> ();
								try {
									publishStatus ("Saving...");
									if (GLOBAL_SESSION.myDB.createDeliveryTripImages (ImgList)) {
										if (GLOBAL_SESSION.myDB.updateDeliveryTripLog (log)) {
											CurrentTrip.NEEDS_UPLOAD = "Y";
											GLOBAL_SESSION.myDB.updateDELTripSheetHead (CurrentTrip);
											sparseArray.put (0, "0");
											sparseArray.put (1, "Trip Images Saved");
										} else {
											sparseArray.put (0, "E-1");
											sparseArray.put (1, "Failed To Save Trip Log locally");
										}
									} else {
										sparseArray.put (0, "E-01");
										sparseArray.put (1, "Failed To Save Images To Local DB");
									}
								} catch (Exception ex) {
									ex.fillInStackTrace ();
									sparseArray.put (0, "E-0006");
									sparseArray.put (1, ex.getMessage ());
								}
								return sparseArray;
							})
							.subscribeOn (Schedulers.io ())
							.observeOn (AndroidSchedulers.mainThread ())
							.subscribe (new Observer<SparseArray<String>> () {
								@Override
								public void onSubscribe (@io.reactivex.rxjava3.annotations.NonNull Disposable d) {}

								@Override
								public void onNext (@io.reactivex.rxjava3.annotations.NonNull SparseArray<String> value) {
									StatusView (false, "");
									try {
										String STATUS = Utils.Number_Map_String (value, 0);
										String MSG = Utils.Number_Map_String (value, 1);
										if (!STATUS.isEmpty ()) {
											if (STATUS.equalsIgnoreCase ("0")) {
												if (dialogX != null) {
													dialogX.dismiss ();
												}
												Intent output = new Intent ();
												output.putExtra ("Status", "0");
												output.putExtra ("PHOTOS", true);
												output.putExtra ("ACTION", ACTION);
												output.putExtra ("ACTION_COMMENT", ACTION_COMMENT);
												setResult (RESULT_OK, output);
												curActivity.finish ();
											} else {
												ErrorDialog (MSG);
											}
										} else {
											ErrorDialog (MSG);
										}
									} catch (Exception ex) {
										ErrorDialog (ex.getMessage ());
									}
								}

								@Override
								public void onError (@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
									ErrorDialog (e.getMessage ());
								}

								@Override
								public void onComplete () {}
							});
					this.dialogX.dismiss ();
				} else {
					ErrorDialog ("Please Add Photos!");
				}
			} catch (Exception ex) {
				// Failures while building the records, such as a database read, appear in an error
				// dialog here rather than as a toast.
				ex.fillInStackTrace ();
				ErrorDialog (ex.getMessage ());
			}
		}
	}
}
