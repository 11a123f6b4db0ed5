/*
 * Robolectric tests that drive FileDialog through its real dialog on emulated external storage.
 * Each test writes plain files, zips or 7z archives under a roms folder, opens the dialog, then
 * reads and taps its rows. It then waits for background work to show a new list, call the pick
 * listener or raise a toast. Picks go to picked and cancellation sets cancelled, both wired
 * through the constructor. The boxart tests send plain HTTP to a local server through proxy
 * properties and seed BoxartDB by CRC32, so known ROMs fetch an image and unknown ones do not.
 */
package it.valrador.pizzaboygbapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    /**
     * The same extensions SettingsActivity passes for ROMs, so these tests see what the settings
     * screen sees.
     */
    static final List<String> ROM_EXTENSIONS = Arrays.asList(".gba", ".gb", ".gbc", ".sgb", ".zip", ".7z");

    Activity activity;
    File root;
    File roms;
    File appFolder;
    /**
     * Filled by the pick listener given to every dialog opened through open.
     */
    final List<File> picked = new ArrayList<>();
    boolean cancelled;

    @Before
    public void setUp() throws Exception {
        // A fully set-up SettingsActivity gives the dialog a real themed activity to attach to.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        root = Environment.getExternalStorageDirectory();
        roms = new File(root, "roms");
        // mkdirs also creates roms, so every test starts with roms holding an empty sub folder.
        new File(roms, "sub").mkdirs();
        // The folder the tests expect the app to use for extracted files and cached boxart.
        appFolder = new File(root, "pizzaboygba");
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about five seconds in all. Between sleeps it runs
     * queued main-looper tasks, so work posted from background threads gets delivered. A final
     * idle and check follow, so a condition met on the last pass still counts.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    static File write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /** A zip whose entries each hold their own name; entries are stored, so each local header has its CRC. */
    static File zip(File file, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                // Each entry's content is its own name. An extracted file therefore shows which
                // entry it came from, and the CRC of that name is what knownBoxart seeds for a
                // zipped ROM.
                byte[] data = name.getBytes();
                ZipEntry entry = new ZipEntry(name);
                CRC32 crc = new CRC32();
                crc.update(data);
                // ZipOutputStream rejects a stored entry unless its size and CRC are set before
                // putNextEntry.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
        }
        return file;
    }

    FileDialog open(boolean bios, String id, List<String> extensions) throws Exception {
        // The constructor shows the dialog itself; this waits until it is showing before
        // returning.
        FileDialog fileDialog = new FileDialog(activity, null, extensions, bios, id, picked::add, d -> cancelled = true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return fileDialog;
    }

    FileDialog openAt(File folder) throws Exception {
        // Stores the start folder under the key read for the rom id. commit writes it
        // synchronously, before the dialog opens.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("file_dialog_latest_folder_rom", folder.getAbsolutePath()).commit();
        return open(false, "rom", ROM_EXTENSIONS);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static ListView list() {
        return dialog().findViewById(R.id.lvFileDialog);
    }

    static List<String> names() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((RowWithIconItem) adapter.getItem(i)).getName());
        return names;
    }

    static RowWithIconItem row(String name) {
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((RowWithIconItem) adapter.getItem(i)).getName().equals(name))
                return (RowWithIconItem) adapter.getItem(i);
        throw new AssertionError(name + " not listed in " + names());
    }

    /** Taps the row of that name and waits until the list shows another adapter. */
    static void tapAndWaitForList(String name) throws Exception {
        ListAdapter before = list().getAdapter();
        tap(name);
        // Compares adapter identity, so the wait ends only once the list has been given a
        // different adapter object.
        waitFor(() -> list().getAdapter() != before && dialog().isShowing());
    }

    static void tap(String name) {
        int position = names().indexOf(name);
        assertTrue(name + " not listed in " + names(), position >= 0);
        // performItemClick with a null view still calls the list's item-click listener with that
        // position and id.
        list().performItemClick(null, position, position);
    }

    void tapAndWaitForPick(String name) throws Exception {
        tap(name);
        waitFor(() -> !picked.isEmpty());
    }

    /** The listener got that file alone, extracted from the archive entry of that name. */
    void assertPickedEntry(String entry, File extracted) throws Exception {
        // Comparing with a one-element list also proves the listener fired exactly once.
        assertEquals(Arrays.asList(extracted), picked);
        assertEquals(entry, new String(Files.readAllBytes(extracted.toPath())));
    }

    static int iconColour(RowWithIconItem row) {
        // The pixel at (24, 24) lies outside a 20x30 boxart image, so rows with downloaded boxart
        // are checked by height instead.
        return row.getIcon().getPixel(24, 24);
    }

    @Test
    public void opensAtLastFolderOfItsIdWithTypeIcons() throws Exception {
        write(new File(roms, "game.gba"), "rom");
        write(new File(roms, "mario.gb"), "rom");
        zip(new File(roms, "pack.zip"), "a.gba");
        // notes.txt has no listed extension, so it must not appear, while the sub folder is
        // listed.
        write(new File(roms, "notes.txt"), "not a rom");
        openAt(roms);

        // The title shows the current folder's path.
        assertEquals(roms.getPath(), shadowOf(dialog()).getTitle().toString());
        assertEquals(Arrays.asList("..", "game.gba", "mario.gb", "pack.zip", "sub"), names());
        // Each type gets its own icon colour: .gba, .gb, archives and folders differ here, and
        // .gbc is checked in the 7z test.
        assertEquals(0xff5a3cc8, iconColour(row("game.gba")));
        assertEquals(0xff787878, iconColour(row("mario.gb")));
        assertEquals(0xffc83c3c, iconColour(row("pack.zip")));
        assertEquals(0xffe6b428, iconColour(row("sub")));
    }

    @Test
    public void opensAtStorageRootsWhenNoFolderIsStored() throws Exception {
        open(false, "rom", ROM_EXTENSIONS);

        // With no stored folder, the dialog starts at a list titled root that holds two storage
        // roots.
        assertEquals("root", shadowOf(dialog()).getTitle().toString());
        List<String> names = names();
        assertEquals(2, names.size());
        assertEquals(root.getAbsolutePath(), names.get(0));
        // The second root is the external files dir cut before /Android; for example,
        // /x/Android/data/p/files yields /x.
        assertEquals(new File(activity.getExternalFilesDir(null).getPath().split("/Android")[0]).getPath(), names.get(1));
    }

    @Test
    public void navigatesIntoFoldersAndUpToTheRootsAndRemembersTheFolder() throws Exception {
        write(new File(roms, "sub/inner.gba"), "rom");
        openAt(roms);

        // Walks down into sub, up to roms, up to the storage root, up to the root list, then down
        // again by the root's absolute path and into roms.
        tapAndWaitForList("sub");
        assertEquals(Arrays.asList("..", "inner.gba"), names());
        tapAndWaitForList("..");
        assertTrue(names().contains("sub"));
        tapAndWaitForList("..");
        assertEquals(root.getPath(), shadowOf(dialog()).getTitle().toString());
        tapAndWaitForList("..");
        assertEquals("root", shadowOf(dialog()).getTitle().toString());
        tapAndWaitForList(root.getAbsolutePath());
        tapAndWaitForList("roms");

        // The last folder shown is roms, and a reopened dialog with the same id starts there.
        dialog().dismiss();
        open(false, "rom", ROM_EXTENSIONS);
        assertEquals(roms.getPath(), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void typedTextFiltersRowsByName() throws Exception {
        write(new File(roms, "alpha.gba"), "rom");
        write(new File(roms, "beta.gba"), "rom");
        write(new File(roms, "zeta beta.gb"), "rom");
        openAt(roms);

        ((EditText) dialog().findViewById(R.id.etFileDialog)).setText("be");
        waitFor(() -> names().size() == 2);
        assertEquals(Arrays.asList("beta.gba", "zeta beta.gb"), names());
    }

    @Test
    public void pickedFileGoesToListenersAndClosesTheDialog() throws Exception {
        File game = write(new File(roms, "game.gba"), "rom");
        List<File> removed = new ArrayList<>();
        // This listener is never added, so removing it must be harmless and it must receive
        // nothing.
        ListenerList.FileSelectedListener second = removed::add;
        FileDialog fileDialog = openAt(roms);
        fileDialog.removeFileListener(second);

        tapAndWaitForPick("game.gba");
        assertEquals(Arrays.asList(game), picked);
        assertTrue(removed.isEmpty());
        // After a pick the dialog closes by itself, and closing that way must not count as
        // cancelling.
        waitFor(() -> !dialog().isShowing());
        assertFalse(cancelled);
    }

    @Test
    public void cancellingCallsTheCancelListener() throws Exception {
        openAt(roms);

        // Both halves of a back press are sent; a dialog acts on back at key-up and cancels.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> cancelled);
        assertTrue(picked.isEmpty());
    }

    @Test
    public void zipWithOneRomIsExtractedAtOnce() throws Exception {
        // Only dir/game.gba has a listed extension, so the archive holds one ROM and is picked at
        // once. The extracted name drops the directory part.
        zip(new File(roms, "one.zip"), "dir/game.gba", "readme.txt");
        openAt(roms);

        tapAndWaitForPick("one.zip");
        assertPickedEntry("dir/game.gba", new File(appFolder, "uncompressed/game.gba"));
    }

    @Test
    public void zipWithSeveralRomsListsThemAndBackReturnsToTheFolder() throws Exception {
        zip(new File(roms, "many.zip"), "first.gba", "second.gb", "readme.txt");
        openAt(roms);

        tapAndWaitForList("many.zip");
        // Inside an archive only entries with listed extensions appear, with no ".." row.
        assertEquals(Arrays.asList("first.gba", "second.gb"), names());
        // Inside an archive a back key-down alone returns to the folder listing without closing
        // the dialog.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> names().contains("many.zip"));

        tapAndWaitForList("many.zip");
        tapAndWaitForPick("second.gb");
        assertPickedEntry("second.gb", new File(appFolder, "uncompressed/second.gb"));
    }

    @Test
    public void biosModeExtractsThePickAsBiosBin() throws Exception {
        // The entry name differs from bios.bin, so the test shows that BIOS mode renames the
        // extracted file.
        zip(new File(roms, "bios.zip"), "gba_bios.bin");
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("file_dialog_latest_folder_bios", roms.getAbsolutePath()).commit();
        open(true, "bios", Arrays.asList(".bin", ".zip"));

        tapAndWaitForPick("bios.zip");
        assertPickedEntry("gba_bios.bin", new File(appFolder, "bios.bin"));
    }

    @Test
    public void unreadableZipShowsItsErrorAndTheDialogStaysUsable() throws Exception {
        File bad = zip(new File(roms, "bad.zip"), "game.gba");
        try (RandomAccessFile file = new RandomAccessFile(bad, "rw")) {
            // Offset 6 of a local file header holds the general-purpose flags, whose bit 0 flags
            // encryption.
            file.seek(6);
            file.write(1); // marks the entry as encrypted
        }
        File game = write(new File(roms, "game.gba"), "rom");
        openAt(roms);

        tap("bad.zip");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast carries the exception's message, and the dialog stays open with a usable list.
        assertEquals("encrypted ZIP entry not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        tapAndWaitForPick("game.gba");
        assertEquals(Arrays.asList(game), picked);
    }

    @Test
    public void sevenZipIsExtractedLikeAZip() throws Exception {
        try (SevenZOutputFile out = new SevenZOutputFile(new File(roms, "many.7z"))) {
            // Each 7z entry also holds its own name, like the zips above.
            for (String name : new String[]{ "first.gba", "second.gbc", "readme.txt" }) {
                SevenZArchiveEntry entry = out.createArchiveEntry(new File(name), name);
                out.putArchiveEntry(entry);
                out.write(name.getBytes());
                out.closeArchiveEntry();
            }
        }
        openAt(roms);

        tapAndWaitForList("many.7z");
        assertEquals(Arrays.asList("first.gba", "second.gbc"), names());
        // .gbc gets its own icon colour.
        assertEquals(0xff28a03c, iconColour(row("second.gbc")));
        tapAndWaitForPick("second.gbc");
        assertPickedEntry("second.gbc", new File(appFolder, "uncompressed/second.gbc"));
    }

    HttpServer boxartServer;
    final List<String> boxartRequests = new ArrayList<>();

    /** Stands in for the boxart server: every request gets a 20x30 PNG. */
    void serveBoxart() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back for the proxy settings.
        boxartServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        boxartServer.createContext("/", exchange -> {
            boxartRequests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        boxartServer.start();
        // java.net sends plain-HTTP requests through these properties, so they reach this server
        // with the full URL as their target, and that full URL is what boxartRequests records.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(boxartServer.getAddress().getPort()));
        // Turns on the preference under which the dialog fetches boxart.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("download_boxart", true).commit();
    }

    @After
    public void stopBoxartServer() {
        if (boxartServer != null)
            boxartServer.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    void knownBoxart(String content, String name) {
        // The key is the CRC32 of the content, which is the ROM file's bytes or, for a zipped ROM,
        // its entry's bytes.
        CRC32 crc = new CRC32();
        crc.update(content.getBytes());
        ContentValues values = new ContentValues();
        values.put("crc", crc.getValue());
        values.put("name", name);
        new BoxartDB(activity).getWritableDatabase().insert("boxart", null, values);
    }

    @Test
    public void knownRomsShowDownloadedBoxartThatIsCached() throws Exception {
        serveBoxart();
        write(new File(roms, "game.gba"), "rom");
        // The stored name Game&Name.png is expected in the request as Game_Name.png, so & is
        // replaced before the URL is built.
        knownBoxart("rom", "Game&Name.png");
        zip(new File(roms, "pack.zip"), "packed.gba");
        // For pack.zip the lookup uses the CRC of its entry packed.gba, whose content is its own
        // name.
        knownBoxart("packed.gba", "Packed.png");
        openAt(roms);

        // One request per known ROM, in listing order.
        assertEquals(Arrays.asList("http://boxart.example/gba/boxart/Game_Name.png",
                "http://boxart.example/gba/boxart/Packed.png"), boxartRequests);
        assertEquals(30, row("game.gba").getIcon().getHeight());
        assertEquals(30, row("pack.zip").getIcon().getHeight());
        // The image is cached under boxart/ with the ROM file name plus .png.
        assertTrue(new File(appFolder, "boxart/game.gba.png").length() > 0);

        dialog().dismiss();
        openAt(roms);
        // The second opening reads the cache and makes no new request.
        assertEquals(2, boxartRequests.size());
        assertEquals(30, row("game.gba").getIcon().getHeight());
    }

    @Test
    public void unknownRomGetsAnEmptyMarkerAndItsTypeIconWithoutARequest() throws Exception {
        serveBoxart();
        write(new File(roms, "unknown.gba"), "rom");
        openAt(roms);

        // An unknown ROM gets an empty cache file, which marks it as already checked.
        File marker = new File(appFolder, "boxart/unknown.gba.png");
        assertTrue(marker.exists());
        assertEquals(0, marker.length());
        assertEquals(0xff5a3cc8, iconColour(row("unknown.gba")));

        // Adding its CRC afterwards changes nothing: because of the empty marker, it is never
        // looked up or requested again.
        knownBoxart("rom", "Game.png");
        dialog().dismiss();
        openAt(roms);
        assertTrue(boxartRequests.isEmpty());
        assertEquals(0xff5a3cc8, iconColour(row("unknown.gba")));
    }
}
