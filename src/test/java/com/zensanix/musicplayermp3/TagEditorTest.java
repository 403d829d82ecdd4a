/*
 * Exercises the song and album tag editors end to end: fields are edited, Done is pressed, and the
 * results are checked in three places. These are the audio files (read back with jaudiotagger),
 * the media store rows and the result each editor hands back. save() walks the first-time path of
 * confirm dialog and folder grant; once the grant is held within a test, renameAlbum presses Done
 * alone. AsyncTask work runs on the calling thread so each save completes before its asserts,
 * except in the last case, which uses a real background thread. Failure cases overwrite a song
 * file with text and expect a cancelled result and an error toast.
 */
package com.zensanix.musicplayermp3;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.zensanix.musicplayermp3.activities.TagAlbumEditActivity;
import com.zensanix.musicplayermp3.activities.TagEditActivity;
import com.zensanix.musicplayermp3.model.Song;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TagEditorTest extends TestBase {

    @Before
    public void runTasksInPlace() {
        // the editors write on an AsyncTask; running it in place keeps the test on one thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void songEditorWritesTagsIntoTheFileAndTheMediaStore() throws Exception {
        Song song = song("City Walk");
        // as the now-playing screen and the library tabs start it
        Intent start = new Intent(app, TagEditActivity.class).putExtra("SONG", song);
        TagEditActivity editor = launch(TagEditActivity.class, start);
        // The year field starts from the file's existing tag, 2018.
        assertEquals("2018", field(editor, R.id.year_edit).getText().toString());

        field(editor, R.id.title_edit).setText("City Walk (Live)");
        field(editor, R.id.artist_edit).setText("Tom Lake Band");
        field(editor, R.id.album_edit).setText("Streets Live");
        field(editor, R.id.year_edit).setText("2020");
        save(editor);

        // The song editor reports success with result code 96 and the new title under "TITLE".
        assertEquals(96, shadowOf(editor).getResultCode());
        assertEquals("City Walk (Live)", shadowOf(editor).getResultIntent().getStringExtra("TITLE"));
        Tag tag = AudioFileIO.read(new File(song.getPath())).getTag();
        assertEquals("City Walk (Live)", tag.getFirst(FieldKey.TITLE));
        assertEquals("Tom Lake Band", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Streets Live", tag.getFirst(FieldKey.ALBUM));
        assertEquals("2020", tag.getFirst(FieldKey.YEAR));
        // Finding the same id under the new title shows the media store row was updated in place,
        // not added.
        Song stored = song("City Walk (Live)");
        assertEquals(song.getId(), stored.getId());
        assertEquals("Tom Lake Band", stored.getArtist());
        assertEquals("Streets Live", stored.getAlbum());
        // Index 5 of the song details holds the year.
        assertEquals("2020", MediaUtils.getSongDetails(app, stored)[5]);

        // a song file that cannot be read as audio is not handed back as saved
        Song drive = song("Night Drive");
        // Overwriting the file with plain text makes the tag reader fail on it.
        Files.write(new File(drive.getPath()).toPath(), "not audio".getBytes());
        TagEditActivity failed = launch(TagEditActivity.class, new Intent(app, TagEditActivity.class)
                .putExtra("SONG", drive));
        field(failed, R.id.title_edit).setText("Night Drive (Live)");
        // The folder grant from the first save is still held, so Done alone saves, with no dialog
        // or picker.
        shadowOf(failed).clickMenuItem(R.id.action_done);
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        assertEquals("Could not edit the tags", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void albumEditorWritesNameAndPickedArtIntoEverySongOfTheAlbum() throws Exception {
        Song first = song("Morning Light");
        // a picture in the gallery: the other album's cover
        byte[] cover = AudioFileIO.read(new File(song("City Walk").getPath())).getTag().getFirstArtwork().getBinaryData();
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/cover.png");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), cover);
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, picture.getPath());
        // Registering the file in the images store gives a content uri the editor can resolve, as
        // a gallery pick would.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

        // as the now-playing screen and the albums tab start it
        Intent start = new Intent(app, TagAlbumEditActivity.class)
                .putExtra("album_name", first.getAlbum()).putExtra("album_id", first.getAlbumId());
        TagAlbumEditActivity editor = launch(TagAlbumEditActivity.class, start);
        assertEquals("Blue Hours", field(editor, R.id.album_edit).getText().toString());

        editor.findViewById(R.id.photo_fab).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // a picked image that is no longer in the gallery
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99)));
        assertEquals("Could not load the image", ShadowToast.getTextOfLatestToast());
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        field(editor, R.id.album_edit).setText("Blue Hours Remastered");
        save(editor);

        // The album editor reports success with 95, not the song editor's 96, and the new name
        // under "_album_name".
        assertEquals(95, shadowOf(editor).getResultCode());
        assertEquals("Blue Hours Remastered", shadowOf(editor).getResultIntent().getStringExtra("_album_name"));
        // Both songs of "Blue Hours" get the new album name and the exact cover bytes, in their
        // files and in the store.
        for (String title : new String[]{"Morning Light", "Evening Rain"}) {
            Tag tag = AudioFileIO.read(new File(song(title).getPath())).getTag();
            assertEquals(title, "Blue Hours Remastered", tag.getFirst(FieldKey.ALBUM));
            assertArrayEquals(title, cover, tag.getFirstArtwork().getBinaryData());
            assertEquals(title, "Blue Hours Remastered", song(title).getAlbum());
        }
        // A song of another album keeps its album name.
        assertEquals("Streets", song("City Walk").getAlbum());

        // a song file of the album that cannot be read as audio: the new name is not handed back
        Files.write(new File(song("Night Drive").getPath()).toPath(), "not audio".getBytes());
        TagAlbumEditActivity failed = renameAlbum("Streets", "Streets Live");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        assertEquals("Could not edit the tags", ShadowToast.getTextOfLatestToast());

        // an album of recordings only (no music files): the save, on the task's own thread, finishes
        ContentValues memo = new ContentValues();
        memo.put(MediaStore.Audio.Media.DATA, new File(Environment.getExternalStorageDirectory(), "Recordings/memo.m4a").getPath());
        memo.put(MediaStore.Audio.Media.TITLE, "Memo");
        memo.put(MediaStore.Audio.Media.ALBUM, "Recordings");
        // IS_MUSIC 0 keeps this row out of the music songs, so the album it names has none for the
        // editor to write.
        memo.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        memo.put("media_type", 2);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, memo);
        // A single real thread makes the save run off the main thread; shutting it down and
        // waiting up to 10 seconds proves the task ended, and idle() then lets its result reach
        // the activity.
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        TagAlbumEditActivity recordings = renameAlbum("Recordings", "Memos");
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        idle();
        // Finishing shows the save completed even with no songs to write.
        assertTrue(recordings.isFinishing());
    }

    /** The album editor, given a new name and saved once the folder grant is held. */
    private TagAlbumEditActivity renameAlbum(String album, String name) {
        // The album id is looked up in the media store by the album's name.
        TagAlbumEditActivity editor = launch(TagAlbumEditActivity.class, new Intent(app, TagAlbumEditActivity.class)
                .putExtra("album_name", album).putExtra("album_id", MediaUtils.getAlbumByName(app, album).getId()));
        field(editor, R.id.album_edit).setText(name);
        shadowOf(editor).clickMenuItem(R.id.action_done);
        idle();
        return editor;
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Done, then the first-time folder grant the editors ask for, as the user gives it. */
    private void save(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_done);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult grant = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, grant.intent.getAction());
        // A tree uri at the primary volume's root is returned as the folder the user granted.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
        shadowOf(editor).receiveResult(grant.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
    }
}
