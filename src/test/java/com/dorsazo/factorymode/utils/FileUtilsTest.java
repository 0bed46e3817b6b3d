/*
 * Robolectric tests of FileUtils: file-type classification by extension, folder listings for the
 * browser and the player, storage-volume lookup through the shadow StorageManager, the intents
 * started to install, play and open files, and a one-button dialog. Listings are built in JUnit
 * temporary folders and compared as name-to-type maps, so their order is not checked.
 */
package com.dorsazo.factorymode.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.os.storage.StorageManager;

import com.dorsazo.factorymode.custom.FileEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** name -> type, sorted by name. */
    private static Map<String, Integer> byName(List<FileEntity> list) {
        // A repeated name would keep only the last type, and comparing with Map.of checks entries
        // only.
        Map<String, Integer> m = new TreeMap<>();
        for (FileEntity f : list) {
            m.put(f.getName(), f.getType());
        }
        return m;
    }

    @Test
    public void fileTypesByExtensionIgnoringCase() {
        // Case is ignored, and logs.tar.gz is classed as TYPE_ZIP; a bare name such as "mp4" with
        // no dot gives -1, as does an unlisted extension like .txt.
        assertEquals(FileUtils.TYPE_DOC, FileUtils.getFileType("/u/Report.DOCX"));
        assertEquals(FileUtils.TYPE_APK, FileUtils.getFileType("/u/app.apk"));
        assertEquals(FileUtils.TYPE_ZIP, FileUtils.getFileType("/u/logs.tar.gz"));
        assertEquals(FileUtils.TYPE_MUSIC, FileUtils.getFileType("/u/song.Flac"));
        assertEquals(FileUtils.TYPE_VIDEO, FileUtils.getFileType("/u/movie.MKV"));
        assertEquals(FileUtils.TYPE_PIC, FileUtils.getFileType("/u/photo.jpg"));
        assertEquals(-1, FileUtils.getFileType("/u/readme.txt"));
        assertEquals(-1, FileUtils.getFileType("/u/mp4"));
    }

    @Test
    public void fileAndPlayerListsOfAFolder() throws Exception {
        File dir = tmp.newFolder("usb");
        new File(dir, "Movies").mkdir();
        // A folder, a video, a picture, a song, a text file and a dot-file picture cover each
        // listing rule.
        for (String name : new String[] {"clip.MOV", "pic.bmp", "song.mp3", "notes.txt", ".thumb.jpg"}) {
            new File(dir, name).createNewFile();
        }
        String path = dir.getPath();

        List<FileEntity> files = FileUtils.initFileList(mApp, path, path);
        // The file list keeps the folder, the video and the picture, and drops the song, the text
        // file and the dot-file.
        assertEquals(Map.of("Movies", FileUtils.TYPE_DIR, "clip.MOV", FileUtils.TYPE_VIDEO,
                "pic.bmp", FileUtils.TYPE_PIC), byName(files));
        assertTrue(files.stream().anyMatch(f -> f.getPath().equals(path + "/clip.MOV")));
        // The player list drops the folder but keeps the dot-file picture.
        assertEquals(Map.of("clip.MOV", FileUtils.TYPE_VIDEO, "pic.bmp", FileUtils.TYPE_PIC,
                ".thumb.jpg", FileUtils.TYPE_PIC), byName(FileUtils.initPlayerList(mApp, path, path)));

        // An empty folder yields an empty list, while a path naming a file yields null from both
        // listings.
        assertTrue(FileUtils.initFileList(mApp, tmp.newFolder("empty").getPath(), path).isEmpty());
        String notAFolder = dir.getPath() + "/pic.bmp";
        assertNull(FileUtils.initFileList(mApp, notAFolder, path));
        assertNull(FileUtils.initPlayerList(mApp, notAFolder, path));
    }

    @Test
    public void storageVolumePathsAndNames() throws Exception {
        File usb = tmp.newFolder("0CE0-2AA2");
        StorageManager sm = (StorageManager) mApp.getSystemService(Context.STORAGE_SERVICE);
        // One primary emulated volume plus one removable volume whose path is a real temporary
        // folder.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("emulated",
                new File("/storage/emulated/0"), "Internal storage", Process.myUserHandle(),
                "mounted").setIsPrimary(true).setIsEmulated(true).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("public:8,1", usb, "SanDisk USB",
                Process.myUserHandle(), "mounted").setIsRemovable(true).build());

        // Both volumes come back, primary first, for the "USB" argument.
        assertEquals(List.of("/storage/emulated/0", usb.getPath()),
                FileUtils.getExternalPath(mApp, "USB"));
        assertEquals("SanDisk USB", FileUtils.getExternalName(mApp, usb.getPath()));
        assertEquals("Internal storage", FileUtils.getExternalName(mApp, "/storage/emulated/0"));
        // Names match on the exact path, so a trailing slash finds no volume and gives the empty
        // string.
        assertEquals("", FileUtils.getExternalName(mApp, usb.getPath() + "/"));
    }

    @Test
    public void installAudioAndTextIntents() throws Exception {
        File apk = tmp.newFile("update.apk");
        // The intent must carry a FileProvider content URI ending in the file's path, read
        // permission, and NEW_TASK, which a start from a non-Activity context needs.
        FileUtils.installAPK(mApp, apk.getPath());
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.dorsazo.factorymode.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith(apk.getPath()));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK,
                install.getFlags());
        // An empty path starts nothing.
        FileUtils.installAPK(mApp, "");
        assertNull(shadowOf(mApp).getNextStartedActivity());

        Activity screen = Robolectric.setupActivity(Activity.class);
        // A plain file URI is used, and the type is audio/mp3 even for a .flac file.
        FileUtils.audioPlay(screen, "/storage/usb/song.flac");
        Intent audio = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, audio.getAction());
        assertEquals(Uri.parse("file:///storage/usb/song.flac"), audio.getData());
        assertEquals("audio/mp3", audio.getType());

        // Started from the Application context, so NEW_TASK is required; CATEGORY_DEFAULT is added
        // as well.
        FileUtils.openText(mApp, "/storage/usb/notes.txt");
        Intent text = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, text.getAction());
        assertEquals(Uri.parse("file:///storage/usb/notes.txt"), text.getData());
        assertEquals("text/plain", text.getType());
        assertTrue(text.hasCategory(Intent.CATEGORY_DEFAULT));
        assertTrue((text.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void oneButtonDialogClosesOnItsButton() {
        Activity screen = Robolectric.setupActivity(Activity.class);
        // Only the positive button is shown; the negative one exists but is not visible.
        FileUtils.showDialog(screen, "USB", "No files", "OK");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("USB", shadowOf(dialog).getTitle().toString());
        assertEquals("No files", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper after the click, so any posted dismissal runs before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
