/*
 * Builds a full-screen list dialog for browsing storage roots and folders, and for picking files
 * (including single entries inside zip and 7z archives) whose lowercased names end in one of the
 * given extensions. The constructor collects the storage roots and starts LoadFilesTask, which
 * runs loadFileList off the UI thread and then shows the folder view. A row click runs
 * OpenFileTask: folders reload the list, archives are scanned by handleZip or handleSevenZip into
 * a replacement adapter, and plain files go to fireFileSelectedEvent. The archive dialogs reuse
 * the one Dialog and rely on the adapter those scans left behind. Picked archive entries are
 * written under baseDir, and boxart images are cached under its boxart folder; zero-length files
 * there mark lookups that failed.
 */
package it.valrador.pizzaboygbapro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class FileDialog {
	/**
	 * Runtime class name, used as the tag for every log call in this class.
	 */
	private final String TAG=this.getClass().getName();

	/**
	 * Name of the first row of every folder listing; getChosenFile maps it to the parent of
	 * currentPath, and OpenFileTask uses it to step back out of a storage root.
	 */
	private static final String PARENT_DIR = "..";
	/**
	 * Paths listed when currentPath is null, with the primary external storage first; duplicates
	 * are filtered only for the secondary storage and the external files dirs, not for the /mnt
	 * and /storage probes.
	 */
	private List<String> listRootPaths;
	private SharedPreferences sharedPreferences;

	private CountDownLatch latch;
	SevenZFile sevenZFile;
	private Dialog dialog;
	/**
	 * Backs the list view and its text filter: createFileDialog rebuilds it from
	 * listRowWithIconItem, and handleZip/handleSevenZip replace it with archive rows; the click
	 * handlers read whichever adapter is current.
	 */
	private ArrayAdapterWithIcon adapter;
	/**
	 * Folder being listed; null means the list of storage roots. Set only by loadFileList.
	 */
	private File currentPath;
	/**
	 * Suffix of the preference key that remembers the last folder, so each id keeps its own.
	 */
	private String id;

	/**
	 * Listeners notified with the same File whenever a file or an extracted archive entry is
	 * picked.
	 */
	private ListenerList<ListenerList.FileSelectedListener> fileListenerList = new ListenerList<ListenerList.FileSelectedListener>();
	private DialogInterface.OnCancelListener listenerCancel;

	private final Activity activity;
	private List<String> listValidExt;
	/**
	 * Read only by openFromZip, which then writes the chosen entry to bios.bin instead of the
	 * uncompressed folder.
	 */
	private Boolean biosMode;
    /**
     * Rows of the current folder, rebuilt by loadFileList and wrapped into a new adapter by
     * createFileDialog.
     */
    private List<RowWithIconItem> listRowWithIconItem ;
    /**
     * Always ends with a slash; the later "/uncompressed/" joins produce a double slash, which
     * File normalizes to the same folder.
     */
    private final String baseDir;
    /**
     * Rows for the archive being browsed, filled by handleZip or handleSevenZip.
     */
    private List<RowWithIconItem> listRowWithIconItemZip;
	/**
	 * The archive dialogs' Back handler returns to the folder view only while this stack is empty.
	 */
	private Stack<String> zipStack;

	/**
	 * @param activity
	 * @param initialPath
	 *            not used; browsing starts from the last visited folder or from the list of root paths
	 * @param listValidExt
	 *            file extensions shown in the list
	 * @param bios
	 *            if true, a file picked from a zip archive is extracted as bios.bin
	 * @param id
	 *            Identifier used as a key suffix to store the last path visited by the user in the preferences. This
	 *            allows you to use different browsers
	 * @param fileSelectedListener
	 *            First listener that will be notified when user selects a file
	 * @param listenerCancel
	 *            Listener that gets alerted when the Dialog is cancelled
	 */
    public FileDialog(final Activity activity, File initialPath, List<String> listValidExt, Boolean bios, String id, ListenerList.FileSelectedListener fileSelectedListener,
                      DialogInterface.OnCancelListener listenerCancel) {

		this.biosMode=bios;
		this.id = id;
		// Stores the first listener and the cancel listener; the cancel listener is attached to
		// the dialog later, in createFileDialog.
		addFileListener(fileSelectedListener, listenerCancel);

        zipStack = new Stack<String>();
		this.activity = activity;
		// Built from the primary external storage path, for example
		// "/storage/emulated/0/pizzaboygba/".
		baseDir= Environment.getExternalStorageDirectory()+"/pizzaboygba/";
		// the app folder, with the folders that archives are extracted and boxart downloaded into
		new File(baseDir, "uncompressed").mkdirs();
		new File(baseDir, "boxart").mkdirs();

		// This one Dialog instance is reused for the folder view and both archive views; only its
		// adapter, title and listeners change.
		dialog = new Dialog(activity);
		dialog.setContentView(R.layout.searchable_list_view);
		
		EditText editText = dialog.findViewById(R.id.etFileDialog);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				// abort if adapter not set yet
				if (adapter == null)
					return;
				// Filters whichever adapter is current, so typing narrows folder rows and archive
				// rows alike.
				adapter.getFilter().filter(cs);
				
			}
			
		});
		
		ListView lv = dialog.findViewById(R.id.lvFileDialog);
		lv.setFastScrollEnabled(true);
		listRootPaths = new ArrayList<String>();
		sharedPreferences= PreferenceManager.getDefaultSharedPreferences(activity);
		listRootPaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		// SECONDARY_STORAGE may hold a colon-separated list; only the first entry is used, so
		// "/storage/sdcard1:/storage/usb" yields "/storage/sdcard1".
		final String secondaryStorage = System.getenv("SECONDARY_STORAGE");
		if (secondaryStorage != null) {
			final String secondStorageList[] = secondaryStorage.split(":");
			final String secondStorage = secondStorageList[0];
			Log.i(TAG, "The phone got a secondary storage: "+secondStorage);
			// The secondary storage is skipped when it equals the primary root, which is always at
			// index 0 here.
			if (!secondStorage.equals(listRootPaths.get(0))) {
				listRootPaths.add(secondStorage);
			} else {
				Log.i(TAG, "... but it's the same as ExternalStorageDirectory... discard it");
			}
		}
		// add the storage roots of the app's external files dirs, if not already listed
		File[] externalFilesDirs;
		{
	        // One app-specific directory per storage volume; an entry is null when its volume is
	        // unavailable, hence the check below.
	        externalFilesDirs = activity.getExternalFilesDirs(null);
	        for (File file : externalFilesDirs)
	        {
	            if (file != null)
	            {
	            boolean alreadyListed=false;
	                String filePath = file.getAbsolutePath();
	                // Keeps the volume root by cutting at "/Android":
	                // "/storage/ABCD-1234/Android/data/pkg/files" becomes "/storage/ABCD-1234",
	                // and the primary volume's entry reduces to the path already at index 0.
	                filePath = filePath.substring(0, filePath.indexOf("/Android"));
	                for(String path: listRootPaths)
	                    if(path.equals(filePath))
	                    {
	                        alreadyListed=true;
	                        break;
	                    }
	                if(!alreadyListed)
	                listRootPaths.add(filePath);
	           }
	        }

		}
		
		// first readable well-known mount point under /mnt/
		for (final String mountPath : Arrays.asList(new String[]{"ext_card", "external_sd", "ext_sd", "external", "extSdCard", "externalSdCard", "sdcard1"}))
		{
			final File file = new File("/mnt/", mountPath);
			if (file.isDirectory() && file.canRead())
			{
				listRootPaths.add(file.getAbsolutePath());
				break;
			}
		}
		
		// Checked separately from the /mnt list, so it can be added even when a /mnt entry was
		// found.
		final File zteFile = new File("/storage/", "sdcard1");
		if (zteFile.isDirectory() && zteFile.canRead())
		{
			listRootPaths.add(zteFile.getAbsolutePath());
		}
		
		// Copied so later changes to the caller's list do not affect filtering; the entries are
		// matched with endsWith against lowercased names.
		this.listValidExt=new ArrayList<String>(listValidExt);
		// Resumes at the folder last saved for this id; a null result makes LoadFilesTask show the
		// storage roots.
		new LoadFilesTask(sharedPreferences.getString("file_dialog_latest_folder_" + id, null)).execute();
	}

	/**
	 * Reuses the adapter that handleZip just filled, so it must follow a handleZip call that
	 * returned false; the caller shows the dialog.
	 */
	public Dialog createFileDialogZip(final String path) {
		dialog.setTitle(path);
		ListView lvFileDialog = dialog.findViewById(R.id.lvFileDialog);
		lvFileDialog.setAdapter(adapter);
		lvFileDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int which, long rowId) {
				// Extracts the entry at the clicked position; openFromZip reads its name from the
				// current, possibly filtered, adapter.
				openFromZip(which,path);
			}
		});
		
		
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Every key is reported as handled, so Back does not cancel the dialog by itself. With an
		// empty zipStack, Back dismisses it, drops this listener and rebuilds the folder view
		// through showDialog.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					if(zipStack.empty())
					{
						dialogInterface.dismiss();
						dialog.setOnKeyListener(null);
						showDialog();
					}
				}
				return true;
			}
		});

		return dialog;
	}

	/**
	 * Same flow as the zip variant, but for 7z archives after handleSevenZip returned false;
	 * unlike the zip variant, it shows the dialog itself before resizing the window.
	 */
	public Dialog createFileDialogSevenZip(final String path) {
		dialog.setTitle(path);
		ListView lvFileDialog = dialog.findViewById(R.id.lvFileDialog);
		lvFileDialog.setAdapter(adapter);
		lvFileDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int which, long rowId) {
				openFromSevenZip(which, path);
			}
		});
		
		
		dialog.show();
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					if(zipStack.empty())
					{
						dialogInterface.dismiss();
						dialog.setOnKeyListener(null);
						showDialog();
					}
				}
				return true;
			}
		});

		return dialog;
	}

    /**
     * Needs loadFileList to have filled listRowWithIconItem; the title shows the current path, or
     * "root" for the list of storage roots.
     */
    public Dialog createFileDialog() {

		if (currentPath != null)
			dialog.setTitle(currentPath.getPath());
		else
			dialog.setTitle("root");

		// Removes any Back handler left by an archive view, so Back cancels the folder view
		// normally and reaches listenerCancel.
		dialog.setOnKeyListener(null);
		ListView lvFileDialog = dialog.findViewById(R.id.lvFileDialog);
		adapter = new ArrayAdapterWithIcon(activity.getBaseContext(), 0, listRowWithIconItem);
		lvFileDialog.setAdapter(adapter);
		lvFileDialog.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int which, long rowId) {
				// ignore clicks on positions beyond the current list
				if (which >= adapter.getCount()) {
					return;
				}
				final String chosenName = adapter.getItem(which).getDesc();

				// At the root list currentPath is null, and new File(null, "/storage/emulated/0")
				// is just that path, so a root row resolves to its own absolute path.
				final File chosenFile = getChosenFile(chosenName);

				// Runs on a background thread because listing folders, scanning archives and
				// downloading boxart can be slow.
				new OpenFileTask(chosenFile, chosenName).execute();
			}
		});
		// show can throw, for example when the activity window is gone; the error is logged and
		// the dialog is returned without resizing or a cancel listener.
		try {
			dialog.show();
		} catch (Exception e	) {
			Log.e(TAG, "Cannot show dialog", e);
			return dialog;
		}
		// The layout is set after show so the window fills the screen.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		dialog.setOnCancelListener(listenerCancel);
		return dialog;
	}

	/**
	 * Extracts every entry of a zip archive into the uncompressed folder, recreating its folder
	 * structure.
	 */
	private void extractZip(String zipFile) {
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {

				// Need to create directories if not exists, or it will generate an Exception...
				File uncompressedDir = new File(baseDir + "/uncompressed/");
				File file = new File(uncompressedDir, ze.getName());
				// Canonical-path check: an entry named "../x.gba" resolves outside the
				// uncompressed folder and is skipped.
				if (!isInsideDir(uncompressedDir, file)) {
					Log.w(TAG, "Skipping zip entry outside of target folder: " + ze.getName());
					continue;
				}
				if (ze.isDirectory()) {
					if (!file.exists())
						file.mkdirs();

				} else {

					if (file.getParentFile() != null && !file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					if (!file.exists())
						file.createNewFile();

					try {
						OutputStream output = new FileOutputStream(file);
						byte[] buffer = new byte[2048];
						int len = 0;

						// ZipInputStream.read returns only the current entry's bytes and -1 at its
						// end, so this loop copies exactly one entry.
						while ((len = zin.read(buffer)) > 0)
							output.write(buffer, 0, len);

						output.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			zin.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Returns true when the archive was handled here (a single listed entry opened directly, or an
	 * error toast shown), and false when the caller should show the archive list. An archive with
	 * no listed entries also returns false and shows an empty list.
	 */
	private boolean handleSevenZip(final String path) {
		try {
			BoxartDB db = new BoxartDB(activity.getBaseContext());
			listRowWithIconItemZip = new ArrayList<RowWithIconItem>();
			SevenZFile sevenZFile = new SevenZFile(new File(path));
			Bitmap gb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gb);
			Bitmap gbc = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gbc);
			Bitmap gba = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gba);
			Bitmap zip = BitmapFactory.decodeResource(activity.getResources(), R.drawable.zip);
			Bitmap sevenzip = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sevenzip);
			Bitmap png = BitmapFactory.decodeResource(activity.getResources(), R.drawable.png);
			Bitmap jpg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.jpg);
			Bitmap ips = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ips);
			Bitmap ups = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ups);
			Bitmap pch = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pch);
			RowWithIconItem row;
			Bitmap myBitmap;
			String boxartrepo = baseDir + "boxart/";
			int numOfRoms=0;
			SevenZArchiveEntry entry;
			Iterator<SevenZArchiveEntry> i = sevenZFile.getEntries().iterator();
			
			while (i.hasNext()) {
				
				entry = i.next();
	            // Lowercased only for matching; the row keeps the original name because
	            // openFromSevenZip compares exact entry names.
	            String lowerName=entry.getName().toLowerCase();
	            
	            if (!entry.isDirectory() && hasValidExt(lowerName)) {
	            	
	            
				if (lowerName.endsWith(".gba")) {
					if (sharedPreferences.getBoolean("download_boxart", false)) {
						// The cache file name comes from the entry name, which may contain folder
						// parts.
						File boxartFile = new File(boxartrepo + lowerName);
						// Entry names that would place the cache file outside the boxart folder
						// just get the default icon.
						if (!isInsideDir(new File(boxartrepo), boxartFile)) {
							myBitmap = gba;
						} else if (!boxartFile.exists()) {
							// The CRC is read from the archive's metadata, so nothing is
							// decompressed for the lookup.
							long crc=entry.getCrcValue(); 
							Log.i(TAG,
									"FILE " + boxartFile.getName() + " CRC32 " + Long.toHexString(crc)
											+ " non esiste... vediamo se riesco a scaricarlo");
							List<BoxartDB.Boxart> boxarts = db.getBoxart(crc);
							try {
								if (boxarts.size() > 0) {
									// Ampersands in the looked-up name become underscores, so "A &
									// B" is requested as "A _ B".
									String url = "http://boxart.example/gba/boxart/" + (boxarts.get(0).name.replace('&', '_'));
									myBitmap = imageDownload(url, boxartFile);
									if (myBitmap == null) {
										// An empty file marks a failed download; later listings
										// see length 0 and use the default icon without asking
										// again.
										boxartFile.createNewFile();
										myBitmap = gba;
									}
								} else {
									Log.i(TAG, "CRC " + Long.toHexString(crc) 
											+ " of " + lowerName
											+ " Not found on DB");
									boxartFile.createNewFile();
									myBitmap = gba;
								}
							} catch (Exception e) {
								Log.e(TAG, "Error handling boxart stuff", e);
								myBitmap = gba;
							}
						} else {
							// A non-empty cache file is a saved image; an empty one is the failure
							// marker.
							if (boxartFile.length() != 0) {
								myBitmap = BitmapFactory.decodeFile(boxartFile.getAbsolutePath());
							} else
								myBitmap = gba;
						} // else
					} // if true
					else
						myBitmap = gba;
				} else if (lowerName.endsWith(".gbc"))
					myBitmap = gbc;
				else if (lowerName.endsWith(".zip"))
					myBitmap = zip;
				else if (lowerName.endsWith(".7z"))
					myBitmap = sevenzip;
				else if (lowerName.endsWith(".pch"))
					myBitmap = pch;
				else if (lowerName.endsWith(".gb") || lowerName.endsWith(".sgb") || lowerName.endsWith(".sav"))
					myBitmap = gb;
				else if (lowerName.endsWith(".png"))
					myBitmap = png;
				else if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg"))
					myBitmap = jpg;
				else if (lowerName.endsWith(".ips"))
					myBitmap = ips;
				else if (lowerName.endsWith(".ups"))
					myBitmap = ups;
				else
					continue;
                
                // Counts every listed row, not only ROMs, so an archive whose only listed entry is
                // a patch or an image also opens directly.
                numOfRoms++;
				row = new RowWithIconItem(myBitmap, entry.getName(), "", entry.getName());
				listRowWithIconItemZip.add(row);
	            }
			}
			// Closed before any extraction, because openFromSevenZip reopens the archive.
			sevenZFile.close();
        
		
            // Replaces the folder adapter; showDialog builds a new one when the user goes back.
            adapter = new ArrayAdapterWithIcon(activity.getBaseContext(), 0, listRowWithIconItemZip);
			// With exactly one listed entry, it is extracted at once without showing a list.
			if(numOfRoms==1)
			{
                openFromSevenZip(0,path);
			    return true;
			}
		} catch (IOException e) {
			Log.e(TAG,"Error opening 7zip file");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
			});
			// Returning true keeps the caller from showing a list for an archive that could not be
			// read.
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the stored CRC of an archive's only entry: one entry gives its CRC, two or more give
	 * -1 at the second, and an empty archive gives -1. getCrc itself returns -1 when the CRC is
	 * unknown.
	 */
	private long getCrcROMZip(File path) {
		long crc=-1;
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(path))) {
			ZipEntry ze = null;
			int num=0;
			
			while ((ze = zin.getNextEntry()) != null) {
			  num++;
			  if(num==2)
			    return -1;
			  crc=ze.getCrc();
			}
			return crc;
		}
		catch(Exception e)
		{
			Log.e(TAG,"Error accessing to content of zip file", e);
			// On an error, whatever crc holds is returned: -1, or the first entry's CRC if the
			// failure came after it.
			return crc;
		}
	}

	/**
	 * Same single-entry rule as getCrcROMZip, reading the CRC that the 7z archive stores for the
	 * entry.
	 */
	private long getCrcROMSevenZip(File path) {
		long crc=-1;
		try (SevenZFile sevenZFile = new SevenZFile(path)) {
			int num=0;
			SevenZArchiveEntry ze = null;
			
			while ((ze = sevenZFile.getNextEntry()) != null) {
			  num++;
			  if(num==2)
			    return -1;
			  crc=ze.getCrcValue();
			}
			return crc;
		}
		catch(Exception e)
		{
			Log.e(TAG,"Error accessing to content of zip file", e);
			return crc;
		}
	}

	/**
	 * Same contract as handleSevenZip, for zip archives read as a stream; here ".bin" entries also
	 * get an icon, and any Exception is reported as a toast.
	 */
	private boolean handleZip(final String path) {
		try {
			BoxartDB db = new BoxartDB(activity.getBaseContext());
			listRowWithIconItemZip = new ArrayList<RowWithIconItem>();
			ZipInputStream zin = new ZipInputStream(new FileInputStream(path));
			ZipEntry entry = null;
			Bitmap folder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder);
			Bitmap gb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gb);
			Bitmap gbc = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gbc);
			Bitmap gba = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gba);
			Bitmap zip = BitmapFactory.decodeResource(activity.getResources(), R.drawable.zip);
			Bitmap sevenzip = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sevenzip);
			Bitmap png = BitmapFactory.decodeResource(activity.getResources(), R.drawable.png);
			Bitmap jpg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.jpg);
			Bitmap ips = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ips);
			Bitmap ups = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ups);
			Bitmap pch = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pch);
			RowWithIconItem row;
			Bitmap myBitmap;
			String lowerName;
			String boxartrepo = baseDir + "boxart/";
            int numOfRoms=0;
			// Entries are visited in stream order, so rows appear in archive order.
			while ((entry = zin.getNextEntry()) != null) {
                lowerName=entry.getName().toLowerCase();
                if (!entry.isDirectory() && hasValidExt(lowerName)) {

					if (lowerName.endsWith(".gba")) {
						if (sharedPreferences.getBoolean("download_boxart", false)) {
							// The cache name is the lowercased entry name plus ".png", for example
							// "game.gba" becomes "boxart/game.gba.png".
							File boxartFile = new File(boxartrepo + lowerName + ".png");
							if (!isInsideDir(new File(boxartrepo), boxartFile)) {
								myBitmap = gba;
							} else if (!boxartFile.exists()) {
								// Taken from the entry header while streaming; it can be -1 when
								// the archive stores the CRC after the data, and that value is
								// then used for the lookup.
								long crc=entry.getCrc(); 
								List<BoxartDB.Boxart> boxarts = db.getBoxart(crc);
								try {
									if (boxarts.size() > 0) {
										String url = "http://boxart.example/gba/boxart/" + (boxarts.get(0).name.replace("&", "_"));
										myBitmap = imageDownload(url, boxartFile);
										if (myBitmap == null) {
											boxartFile.createNewFile();
											myBitmap = gba;
										}
									} else {
										Log.i(TAG,
												"CRC " + Long.toHexString(crc)  
														+ " of file " + boxartFile.getName()
														+ " not found on DB");
										boxartFile.createNewFile();
										myBitmap = gba;
									}
								} catch (Exception e) {
									Log.e(TAG, "Error handling boxart stuff", e);
									myBitmap = gba;
								}
							} else {
								if (boxartFile.length() != 0) {
									myBitmap = BitmapFactory.decodeFile(boxartFile.getAbsolutePath());
								} else
									myBitmap = gba;
							} // else
						} // if true
						else
							myBitmap = gba;
					} else if (lowerName.endsWith(".bin") || lowerName.endsWith(".gbc")) {
						myBitmap = gbc;
					} else if (lowerName.endsWith(".zip")) {
						myBitmap = zip;
					} else if (lowerName.endsWith(".7z")) {
						myBitmap = sevenzip;
					} else if (lowerName.endsWith(".pch")) {
						myBitmap = pch;
					} else if (lowerName.endsWith(".gb")|| lowerName.endsWith(".sgb") || lowerName.endsWith(".sav")) {
						myBitmap = gb;
					} else if (lowerName.endsWith(".png")) {
						myBitmap = png;
					} else if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) {
						myBitmap = jpg;
					} else if (lowerName.endsWith(".ips")) {
						myBitmap = ips;
					} else if (lowerName.endsWith(".ups")) {
						myBitmap = ups;
					} else
						continue;
                    // Counts every listed row; exactly one makes the entry open directly below.
                    numOfRoms++;
					row = new RowWithIconItem(myBitmap, entry.getName(), "", entry.getName());
					listRowWithIconItemZip.add(row);
				}
			}
			zin.close();
			// Replaces the folder adapter; createFileDialogZip then shows these rows.
			adapter = new ArrayAdapterWithIcon(activity.getBaseContext(), 0, listRowWithIconItemZip);
			if(numOfRoms==1)
			{
			    openFromZip(0, path);
			    return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception opening zip file", e);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Adds the listener to the list and replaces the single cancel listener.
	 */
	private void addFileListener(ListenerList.FileSelectedListener listener, DialogInterface.OnCancelListener cancelListener) {
		fileListenerList.add(listener);
		listenerCancel = cancelListener;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator suffix stops
	 * prefix matches: with base "/x/boxart", "/x/boxart2/a" is not inside. Any IOException counts
	 * as outside.
	 */
	private boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Case-sensitive suffix test, so callers pass names already lowercased.
	 */
	private boolean hasValidExt(String name) {
		for (String ext : listValidExt) {
			if (name.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Reopens the archive and walks its entries in order; getNextEntry moves read() to that
	 * entry's data. Each entry whose name equals the row at which is written to the uncompressed
	 * folder and passed to the listeners.
	 */
	private void openFromSevenZip(final int which, final String path) {
		try {
			
			SevenZFile sevenZFile = new SevenZFile(new File(path));
			SevenZArchiveEntry ze = null;
			
			while ((ze = sevenZFile.getNextEntry()) != null)
			{
				if (ze.getName().equals(adapter.getItem(which).getDesc())) {
					String[] parts = ze.getName().split("/");
					// Only the last path part is kept, so "roms/game.gba" is written as
					// "uncompressed/game.gba".
					String outputPath = baseDir + "/uncompressed/" + parts[parts.length - 1];
					OutputStream output = new FileOutputStream(outputPath);
					int len = 0;
					byte[] buffer = new byte[2048];
					while ((len = sevenZFile.read(buffer)) > 0)
						output.write(buffer, 0, len);
					output.close();
					fireFileSelectedEvent(new File(outputPath));
				}
			}
			sevenZFile.close();
		} catch (final Exception e) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	/**
	 * Same matching as openFromSevenZip, but with biosMode set the entry is written to bios.bin in
	 * baseDir, whatever its name.
	 */
	private void openFromZip(final int which, final String path) {
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(path));
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				if (ze.getName().equals(adapter.getItem(which).getDesc())) {
					String[] parts = ze.getName().split("/");
					String outputPath="";
					if(biosMode)
					    outputPath= baseDir + "/bios.bin";
					else
					    outputPath= baseDir + "/uncompressed/" + parts[parts.length - 1];

					OutputStream output = new FileOutputStream(outputPath);
					int len = 0;
					byte[] buffer = new byte[2048];
					// Reads only the current entry's bytes, ending at -1 when the entry ends.
					while ((len = zin.read(buffer)) > 0)
						output.write(buffer, 0, len);

					// after writing all the bytes to output stream close it
					output.close();
					fireFileSelectedEvent(new File(outputPath));
				}
			}
			zin.close();
		} catch (final IOException e) {
			Log.w("PIZZA", "RIAPRENDO ZIP " + e.getMessage());
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Removes a listener added through the constructor or the listener list.
	 */
	public void removeFileListener(ListenerList.FileSelectedListener listener) {
		fileListenerList.remove(listener);
	}

	/**
	 * Rebuilds the folder adapter from listRowWithIconItem, so loadFileList must have run; any
	 * exception is logged instead of thrown.
	 */
	public void showDialog() {
		try {
            createFileDialog().show();
        } catch (Exception e) {
            Log.e(TAG,"Cannot show Dialog",e);
        }
					
	}

	/**
	 * Calls every registered listener with the same file and then dismisses the dialog; it runs on
	 * whatever thread picked the file.
	 */
	private void fireFileSelectedEvent(final File file) {
		fileListenerList.fireEvent(new ListenerList.FireHandler<ListenerList.FileSelectedListener>() {
			public void fireEvent(ListenerList.FileSelectedListener listener) {
				listener.fileSelected(file);
			}
		});

		dialog.dismiss();
	}
	
	/**
	 * Computes the CRC32 of the whole file in 64 KiB chunks. It returns 0 on any error, and that 0
	 * is then used as the lookup key.
	 */
	private long getFileCRC32(File f)
	{
		try {
		    byte[] buffer = new byte[65536];
		    FileInputStream fis=new FileInputStream(f.getAbsolutePath());
		    CRC32 crc = new CRC32();
		    int read = 0;
		    while ((read = fis.read(buffer)) != -1) {
		      crc.update(buffer, 0, read);
		    }
		    fis.close();
		    return crc.getValue();
		}
		catch(Exception e)
		{
			Log.e(TAG,"Error calculating CRC32 of file: "+f.getAbsolutePath(),e);
			return 0;
		}
	}

	/**
	 * Sets currentPath, saves it as this id's last folder, then rebuilds listRowWithIconItem:
	 * storage roots when path is null, otherwise ".." followed by the folder's filtered and sorted
	 * entries.
	 */
	private void loadFileList(File path) {

		this.currentPath = path;
		BoxartDB db = new BoxartDB(activity.getBaseContext());
	    String boxartrepo =baseDir + "boxart/";

		final SharedPreferences.Editor edit = sharedPreferences.edit();
		if (path != null) {
			edit.putString("file_dialog_latest_folder_" + id, path.getAbsolutePath());
		} else {
			// Putting null removes the saved key, so the next dialog starts at the roots.
			edit.putString("file_dialog_latest_folder_" + id, null);
		}
		edit.apply();
		RowWithIconItem row;
		listRowWithIconItem = new ArrayList<RowWithIconItem>();
		// Root rows use the full path both as the label and as the value that getChosenFile
		// resolves.
		if (path == null) {
			final Bitmap folder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder);
			for (final String root : listRootPaths) {
				row = new RowWithIconItem(folder, root, "", root);
				listRowWithIconItem.add(row);
			}
		} else {
			Bitmap folder;
			// A missing folder leaves the list empty, without even the ".." row.
			if (path.exists()) {
				folder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder);

				row = new RowWithIconItem(folder, PARENT_DIR, "", PARENT_DIR);
				listRowWithIconItem.add(row);

				// Hides unreadable entries, always keeps folders, and keeps files whose lowercased
				// name ends in a listed extension.
				File[] files = path.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						final File temp = new File(dir, name);
						if (!temp.canRead())
							return false;
						if (temp.isDirectory())
							return true;
						name = name.toLowerCase();
						for (final String ext : listValidExt) {
							if (name.endsWith(ext)) {
								return true;
							}
						}
						return false;
					}
				});
				// if path is protected (like /data/app) then list will be null
				if (files == null) {
					loadFileList(null);
					return;
				}
				// Entries of the same kind sort alphabetically, ignoring case; files come before
				// folders, so "b.gba", "A/", "a.gba" become "a.gba", "b.gba", "A/".
				Arrays.sort(files, new Comparator<File>() {
					public int compare(File o1, File o2) {
						if (o1.isDirectory() == o2.isDirectory())
							return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
						if (o1.isDirectory())
							return 1;
						return -1;
					}
				});
				folder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder);
				Bitmap gb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gb);
				Bitmap gbc = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gbc);
				Bitmap gba = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gba);
				Bitmap zip = BitmapFactory.decodeResource(activity.getResources(), R.drawable.zip);
				Bitmap sevenzip = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sevenzip);
				Bitmap png = BitmapFactory.decodeResource(activity.getResources(), R.drawable.png);
				Bitmap jpg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.jpg);
				Bitmap ips = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ips);
				Bitmap ups = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ups);
				Bitmap pch = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pch);
				Bitmap myBitmap = null;
				String lowerName;
				for (File file : files) {
					lowerName=file.getName().toLowerCase();
					if (file.isDirectory())
						myBitmap = folder;
					else if (lowerName.endsWith(".gba")) {
						if (sharedPreferences.getBoolean("download_boxart", false)) {
							File boxartFile = new File(boxartrepo + lowerName + ".png");
							if (!boxartFile.exists()) {
								// The CRC of the whole file is computed only when no cache file
								// exists, so each ROM is read in full just once.
								long crc=getFileCRC32(file);
								List<BoxartDB.Boxart> boxarts = db.getBoxart(crc);
								try {
									if (boxarts.size() > 0) {
										String url = "http://boxart.example/gba/boxart/" + (boxarts.get(0).name.replace("&", "_"));
										myBitmap = imageDownload(url, boxartFile);
										if (myBitmap == null) {
											boxartFile.createNewFile();
											myBitmap = gba;
										}
									} else {
										Log.i(TAG,
												"CRC " + Long.toHexString(crc) + " of file " + lowerName + " not found on DB");
										boxartFile.createNewFile();
										myBitmap = gba;
									}
								} catch (Exception e) {
									Log.e(TAG, "Error handling boxart stuff", e);
									myBitmap = gba;
								}
							} else {
								if (boxartFile.length() != 0) {
									myBitmap = BitmapFactory.decodeFile(boxartFile.getAbsolutePath());
								} else
									myBitmap = gba;
							} // else
						} // if true
						else
							myBitmap = gba;
					} else if (lowerName.endsWith(".bin") || lowerName.endsWith(".gbc")) {
						myBitmap = gbc;
					} else if (lowerName.endsWith(".pch")) {
						myBitmap = pch;
					} else if (lowerName.endsWith(".zip")) {
						if (sharedPreferences.getBoolean("download_boxart", false)) {
						
							File boxartFile = new File(boxartrepo + lowerName + ".png");
							if (!boxartFile.exists()) {
								// Archives with more than one entry give -1, so only single-ROM
								// archives can match a boxart record.
								long crc=getCrcROMZip(file);
								List<BoxartDB.Boxart> boxarts = db.getBoxart(crc);
								try {
									if (boxarts.size() > 0) {
										String url = "http://boxart.example/gba/boxart/" + (boxarts.get(0).name.replace("&", "_"));
										myBitmap = imageDownload(url, boxartFile);
										if (myBitmap == null) {
											boxartFile.createNewFile();
											myBitmap = zip;
										}
									} else {
										Log.i(TAG,
												"CRC " + Long.toHexString(crc) + " of file " + file.getName() + " not found on DB");
										boxartFile.createNewFile();
										myBitmap = zip;
									}
								} catch (Exception e) {
									Log.e(TAG, "Error handling boxart stuff", e);
									myBitmap = zip;
								}
							} else {
								if (boxartFile.length() != 0) {
									myBitmap = BitmapFactory.decodeFile(boxartFile.getAbsolutePath());
								} else
									myBitmap = zip;
							} // else
						} // if true
						else
							myBitmap = zip;
					} else if (lowerName.endsWith(".7z")) {
						if (sharedPreferences.getBoolean("download_boxart", false)) {
							
							File boxartFile = new File(boxartrepo + lowerName + ".png");
							if (!boxartFile.exists()) {
								long crc=getCrcROMSevenZip(file);
								List<BoxartDB.Boxart> boxarts = db.getBoxart(crc);
								try {
									if (boxarts.size() > 0) {
										String url = "http://boxart.example/gba/boxart/" + (boxarts.get(0).name.replace("&", "_"));
										myBitmap = imageDownload(url, boxartFile);
										if (myBitmap == null) {
											boxartFile.createNewFile();
											myBitmap = sevenzip;
										}
									} else {
										Log.i(TAG,
												"CRC " + Long.toHexString(crc) + " of file " + file.getName() + " not found on DB");
										boxartFile.createNewFile();
										myBitmap = sevenzip;
									}
								} catch (Exception e) {
									Log.e(TAG, "Error handling boxart stuff", e);
									myBitmap = sevenzip;
								}
							} else {
								if (boxartFile.length() != 0) {
									myBitmap = BitmapFactory.decodeFile(boxartFile.getAbsolutePath());
								} else
									myBitmap = sevenzip;
							} // else
						} // if true
						else
							myBitmap = sevenzip;
					} else if (lowerName.endsWith(".gb") || lowerName.endsWith(".sgb") || lowerName.endsWith(".sav")) {
						myBitmap = gb;
					} else if (lowerName.endsWith(".png")) {
						myBitmap = png;
					} else if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) {
						myBitmap = jpg;
					} else if (lowerName.endsWith(".ips")) {
						myBitmap = ips;
					} else if (lowerName.endsWith(".ups")) {
						myBitmap = ups;
					} else
						continue;
					// The value is the bare file name; getChosenFile joins it with currentPath.
					row = new RowWithIconItem(myBitmap, file.getName(), "", file.getName());
					listRowWithIconItem.add(row);
				}
			}
		}
	}

	/**
	 * Maps ".." to the parent of currentPath; any other name is resolved inside currentPath.
	 */
	private File getChosenFile(String chosenName) {
		if (chosenName.equals(PARENT_DIR))
			return currentPath.getParentFile();
		else
			return new File(currentPath, chosenName);
	}

	/**
	 * Streams the response into outputFile and decodes it. On an error status, getInputStream
	 * throws before the output file is opened, and the method returns null, so the caller writes
	 * the empty marker instead.
	 */
	private Bitmap imageDownload(String url, File outputFile) {
		Bitmap bmp = null;
		// make sure there's a place to put this image
		if (outputFile == null) {
			Log.i(TAG, "imageDownload - null file argument");
			return null;
		}
		try {

			URL u = new URL(url);

			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.connect();

			try (InputStream in = c.getInputStream(); OutputStream output = new FileOutputStream(outputFile)) {
				byte[] b = new byte[8192];
				int bytesRead = 0;
				while ((bytesRead = in.read(b)) != -1) {
					output.write(b, 0, bytesRead);
				}
			} finally {
				c.disconnect();
			}
			// Decoding returns null if the saved bytes are not an image; callers then fall back to
			// a default icon.
			bmp = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
		} catch (IOException e) {
			Log.e(TAG, "Error downloading boxart", e);
		}
		return bmp;
	}


	/**
	 * Handles a row click off the UI thread; any dialog change is posted back with runOnUiThread.
	 */
	class OpenFileTask extends AsyncTask<Void, Void, Void> {

		private File chosenFile;
		private String chosenName;

		public OpenFileTask(File chosenFile, String chosenName) {
			this.chosenFile = chosenFile;
			this.chosenName = chosenName;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (chosenFile.isDirectory()) {
				// Going up from a storage root returns to the root list instead of listing the
				// root's parent folder.
				if(chosenName.equals(PARENT_DIR) && currentPath!=null)
				{
					for (final String root : listRootPaths)
					{
						if(currentPath.getAbsolutePath().equals(root))
						{
							loadFileList(null);		
		                    activity.runOnUiThread(new Runnable() {
								public void run() {
									dialog.dismiss();
									showDialog();
								}
							});
							return null;
						}
					}
				}
				// Folder listing runs here in the background; only dismissing and rebuilding the
				// dialog run on the UI thread.
				loadFileList(chosenFile);
                activity.runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
						showDialog();
					}
				});
			} else {
				// The archive type is chosen from the lowercased path, so "GAME.ZIP" is scanned as
				// a zip.
				if (chosenFile.toString().toLowerCase().endsWith(".zip")) {
					// False means several (or no) entries were listed, so the archive list is
					// shown; true means the entry was already opened or an error shown.
					if (!handleZip(chosenFile.getAbsolutePath())) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								dialog.dismiss();
								createFileDialogZip(chosenFile.getAbsolutePath()).show();
							}
						});
					}
				} else if (chosenFile.toString().toLowerCase().endsWith(".7z")) {
					if(!handleSevenZip(chosenFile.getAbsolutePath()))
					{
					activity.runOnUiThread(new Runnable() {
						public void run() {
							
							createFileDialogSevenZip(chosenFile.getAbsolutePath()).show();
						}
					});
					}
				} else {
					// Any other file goes straight to the listeners, which then dismiss the
					// dialog.
					fireFileSelectedEvent(chosenFile);
				}
			}
			return null;
		}

	}
	
	
	/**
	 * Picks the starting folder from the saved path, falling back to the root list, then shows the
	 * dialog once the rows are built.
	 */
	class LoadFilesTask extends AsyncTask<Void, Void, Void> {
		private String path;
		
		LoadFilesTask(String path)
		{
			this.path=path;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// With only one root, a saved path is used whenever it exists; with several roots it
			// must also be a folder.
			if (listRootPaths.size() == 1 && path != null) {
				File f=new File(path);
				if(!f.exists())
					loadFileList(null);
				else
					loadFileList(f);
			} else {
				
				if (path == null) {
					loadFileList(null);
				} else {
					File f = new File(path);
					if (!f.isDirectory() || !f.exists()) {
						loadFileList(null);
					}
					else
					{
						loadFileList(f);
					}
				}
			}
			// Shown only after loadFileList has filled the rows, because showDialog builds its
			// adapter from them.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					showDialog();
				}
			});
			return null;
		}
		
	}


}
