/*
 * Lets the user change a song's title, album, artist and year, and writes them into the audio file
 * with jaudiotagger on an AsyncTask. On API 21+ the Done action first makes sure a document-tree
 * grant exists, asking for one through request 92 if not, and then starts TagWriteTask with the
 * four field texts. The task's background step calls writeTags, which edits the file either in
 * place or through a local copy of an SD card document, requests a media scan, and spins until the
 * scan callback sets scanFinished. A NullPointerException anywhere in writeTags is handled by
 * updating the media store instead. onPostExecute then closes the progress dialog, hands the field
 * texts back if tagsSaved is set, and finishes.
 */
package com.zensanix.musicplayermp3.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zensanix.musicplayermp3.MediaUtils;
import com.zensanix.musicplayermp3.GridSpacingDecoration;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.ThemeUtils;
import com.zensanix.musicplayermp3.dialog.SdImageAdapter;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * Screen for editing a song's title, album, artist and year. It returns the edited title, album
 * and artist to the caller with result code 96 once they are saved. The year is written to the
 * file but not returned.
 */
public class TagEditActivity extends AppCompatActivity {
    private AppCompatEditText titleEdit;
    private AppCompatEditText albumEdit;
    /**
     * Created anew by each TagWriteTask in onPreExecute, and dismissed in onPostExecute or
     * onDestroy.
     */
    ProgressDialog progressDialog;
    /**
     * Read from the SONG extra in onCreate. Its path decides which branch writeTags takes.
     */
    Song song;
    private AppCompatEditText artistEdit;
    private AppCompatEditText yearEdit;
    /**
     * Written by the media scanner callback or the NullPointerException handler, and polled by the
     * background loop in writeTagsInBackground. volatile makes that write visible to the looping
     * thread.
     */
    volatile boolean scanFinished;
    boolean destroyed;
    // Set once the tags are committed to the file, or written to the media store on the
    // NullPointerException path; only then are the edited values handed back.
    boolean tagsSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_screen);

        // Copies the saved theme index, default 0, into MainActivity's static field before the
        // window theme is applied from it.
        MainActivity.themeIndex = PreferenceManager
                .getDefaultSharedPreferences(this).getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);

        // If getExtras() returns null, this line throws. If the SONG key is missing, song is left
        // null and the setText calls below throw.
        song = getIntent().getExtras().getParcelable("SONG");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.edit_song));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleEdit= (AppCompatEditText) findViewById(R.id.title_edit);
        albumEdit= (AppCompatEditText) findViewById(R.id.album_edit);
        artistEdit= (AppCompatEditText) findViewById(R.id.artist_edit);
        yearEdit= (AppCompatEditText) findViewById(R.id.year_edit);


        titleEdit.setText(song.getTitle());
        albumEdit.setText(song.getAlbum());
        artistEdit.setText(song.getArtist());
        String[] details = MediaUtils.getSongDetails(this, song);
        // The year comes from index 5 of the array returned by MediaUtils.getSongDetails.
        yearEdit.setText(details[5]);

        AppCompatButton cancelBtn = (AppCompatButton) findViewById(R.id.cancel_tag);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation before discarding edits. OK finishes without calling
                // setResult, so the caller receives RESULT_CANCELED. Cancel only closes the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(TagEditActivity.this);
                builder.setTitle(getString(R.string.dialog_title_confirm))
                        .setMessage(getString(R.string.dialog_msg_edit))
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        })
                        .create().show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tag_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_done) {


            // On API 21+ with no persisted URI grant, the user is first asked to pick a document
            // tree. The write is then started from onActivityResult once the grant has been taken.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP &&
                    getContentResolver().getPersistedUriPermissions().isEmpty()
                    ){

                AlertDialog.Builder builder = new AlertDialog.Builder(TagEditActivity.this);
                LayoutInflater inflater = LayoutInflater.from(TagEditActivity.this);
                View view = inflater.inflate(R.layout.sd_dialog,null);
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.dialog_recyclerView);
                // The dialog body is a two-column grid showing the four sdcard images handed to
                // SdImageAdapter below.
                recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                recyclerView.addItemDecoration(new GridSpacingDecoration(2, 10, true));
                builder.setView(view);
                builder.setTitle(R.string.dialog_title_hint).setMessage(R.string.dialog_permission_msg);
                builder.setPositiveButton(R.string.dialog_select_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // Request code 92 is matched in onActivityResult, which persists the
                        // chosen tree and then starts the write.
                        startActivityForResult(intent, 92);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                AlertDialog dialog = builder.create();
                int[] imagesInt=new int[]{
                        R.drawable.sdcard1,
                        R.drawable.sdcard2,
                        R.drawable.sdcard3,
                        R.drawable.sdcard4
                };
                SdImageAdapter adapter = new SdImageAdapter(imagesInt);
                recyclerView.setAdapter(adapter);
                dialog.show();

            }else {

                // The order title, album, artist, year is the order writeTagsInBackground reads as
                // params[0] to params[3]. execute receives this String[] itself as its varargs
                // array, which is what lets doInBackground cast it back to String[].
                new TagWriteTask().execute(new String[]{titleEdit.getText().toString(),
                        albumEdit.getText().toString(),
                        artistEdit.getText().toString(),
                        yearEdit.getText().toString()});
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // A cancelled picker stops here, so no write starts and the screen stays open for another
        // Done.
        if (resultCode != RESULT_OK) {
            return;
        }

        // The KITKAT test holds whenever request 92 was sent, because that request is only made on
        // API 21+.
        if (requestCode == 92 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Uri treeUri = resultData.getData();
            DocumentFile.fromTreeUri(this, treeUri);

            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            takeFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            // Keep read/write access to the chosen tree across restarts
            grantUriPermission(getPackageName(), treeUri, takeFlags);
            // Persisting the grant makes getPersistedUriPermissions non-empty. The next Done then
            // skips the picker, and writeTags can take entry 0 as its tree root.
            getContentResolver().takePersistableUriPermission(treeUri,takeFlags);
            // Starts the same write as Done, using the field texts as they stand after returning
            // from the picker.
            new TagWriteTask().execute(new String[]{titleEdit.getText().toString(),
                    albumEdit.getText().toString(),
                    artistEdit.getText().toString(),
                    yearEdit.getText().toString()});
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }
    /**
     * This is a raw AsyncTask, so its values are Objects. doInBackground and onPostExecute
     * therefore delegate to typed helpers and cast.
     */
    private class TagWriteTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return writeTagsInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background step always returns null, so this cast cannot fail.
            finishWithResult((Void)result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        protected Void writeTagsInBackground(String... params) {
            try {
                // writeTags catches only jaudiotagger's checked exceptions and IOException, so any
                // NullPointerException escapes it and lands here. That includes a path segment
                // missing from the document tree, which leaves documentFile null.
                writeTags(song, params[0], params[1], params[2], params[3]);
            }catch (NullPointerException e){
                // The fallback passes title, album and artist to MediaUtils, but not the year.
                // Setting tagsSaved below makes finishWithResult return the texts even though
                // writeTags did not complete.
                MediaUtils.updateSongTags(TagEditActivity.this, song, params[0], params[1], params[2]);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TagEditActivity.this, getString(R.string.toast_edit_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                // Setting the flag here lets the loop below end without waiting for a scan
                // callback.
                scanFinished=true;
                tagsSaved=true;
            }

            // Wait for the file scan to finish
            do {
                // Spins on the background thread, logging on each pass, until scanFinished turns
                // true. Until something sets it, the task cannot reach onPostExecute.
                Log.d("TagEditActivity", "doInBackground: bool " +scanFinished);
            } while (!scanFinished);

            return null;
        }

        /**
         * Runs on the UI thread after the background write. The field texts, not the values
         * actually stored, are returned, and only when the tags were saved; otherwise the user is
         * told and nothing is returned.
         */
        protected void finishWithResult(Void result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            Intent data = new Intent();
            data.putExtra("TITLE", titleEdit.getText().toString());
            data.putExtra("ALBUM", albumEdit.getText().toString());
            data.putExtra("ARTIST", artistEdit.getText().toString());
            if (tagsSaved) {
                setResult(96, data);
            } else {
                Toast.makeText(TagEditActivity.this, getString(R.string.toast_edit_failed),
                        Toast.LENGTH_SHORT).show();
            }
            // The screen closes whether or not the save worked.
            finish();
        }
    }
    /**
     * Songs outside primary external storage on API 21+ are edited through the persisted document
     * tree; all others are edited in place with jaudiotagger. jaudiotagger errors are logged and
     * leave tagsSaved unset.
     * Both branches still request a media scan, and its callback is what lets the background wait
     * end.
     */
    private void writeTags(Song song, String title,String album,String artist,String year) {
        // If device has Lollipop or newer and writing to SD card
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !song.getPath().contains(
                Environment.getExternalStorageDirectory().toString())) {

            // The first persisted grant is taken as the root of the song's volume. The walk below
            // assumes that root stands for the first three path segments.
            DocumentFile documentFile = DocumentFile.fromTreeUri(this,
                    getContentResolver().getPersistedUriPermissions().get(0).getUri());
            // Splitting on '/' yields a leading empty string. For example,
            // /storage/card/Music/a.mp3 becomes ["", storage, card, Music, a.mp3], and starting at
            // index 3 looks up Music and then a.mp3 inside it.
            String[] split = song.getPath().split("\\/");

            // Walk down the granted tree to the song's document
            for (int i = 3; i < split.length; i++) {
                // Once a lookup returns null, this check skips the remaining lookups and
                // documentFile stays null. The getParentFile call below then throws
                // NullPointerException.
                if (documentFile != null)
                    documentFile = documentFile.findFile(split[i]);
            }

            // jaudiotagger reads and commits java.io.File objects, so the document is copied to
            // local storage and edited there.
            File tempFile = MediaUtils.copyDocumentToStorage(this, documentFile);
            // The parent is taken before documentFile.delete() runs, because the edited copy is written
            // back into it.
            DocumentFile parentDocument = documentFile.getParentFile();
            // Each listed failure only logs and leaves tagsSaved false. Execution then falls
            // through, so the copy is still written back below whether or not it was edited.
            try {
                AudioFile audioFile = AudioFileIO.read(tempFile);
                Tag tag = audioFile.getTag();
                tag.setField(FieldKey.TITLE, title);
                tag.setField(FieldKey.ALBUM, album);
                tag.setField(FieldKey.ARTIST, artist);
                tag.setField(FieldKey.YEAR,year);
                audioFile.commit();
                tagsSaved = true;
            } catch (CannotReadException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TagException e) {
                e.printStackTrace();
            } catch (ReadOnlyFileException e) {
                e.printStackTrace();
            } catch (InvalidAudioFrameException e) {
                e.printStackTrace();
            } catch (CannotWriteException e) {
                e.printStackTrace();
            }

            // The original document is removed even when the edit failed. The local copy, edited
            // or not, replaces it.
            documentFile.delete();

            // The local copy is removed only after it has been written back; if that fails it is
            // kept, so the song is not lost with the deleted original.
            if (MediaUtils.copyFileToDocument(this, tempFile, parentDocument)) {
                tempFile.delete();
            } else {
                // A failed copy-back clears tagsSaved, so finishWithResult shows the failure toast
                // and returns nothing.
                tagsSaved = false;
            }

            // Finish after editing tags when scanning of files has finished
            MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // Runs on a scanner thread once the scan of the song's path completes. This
                    // write is what ends the wait in writeTagsInBackground.
                    scanFinished = true;
                }
            };
            MediaScannerConnection.scanFile(this, new String[]{song.getPath()}, null, listener);
        } else { // If using other devices or internal memory
            try {
                // Songs on primary storage, and any song on a device below API 21, are edited
                // directly at their path.
                AudioFile audioFile = AudioFileIO.read(new File(song.getPath()));
                Tag tag = audioFile.getTag();
                tag.setField(FieldKey.TITLE, title);
                tag.setField(FieldKey.ALBUM, album);
                tag.setField(FieldKey.ARTIST, artist);
                tag.setField(FieldKey.YEAR,year);
                audioFile.commit();
                // Set only after commit returns. A failure in any step above leaves it false.
                tagsSaved = true;
            } catch (CannotReadException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TagException e) {
                e.printStackTrace();
            } catch (ReadOnlyFileException e) {
                e.printStackTrace();
            } catch (InvalidAudioFrameException e) {
                e.printStackTrace();
            } catch (CannotWriteException e) {
                e.printStackTrace();
            }

            // Finish after editing tags when scanning of files has finished
            MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    scanFinished = true;
                }
            };
            MediaScannerConnection.scanFile(this, new String[]{song.getPath()}, null, listener);
        }
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot dismiss the spinner while the background step waits
        // for the scan.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // The guard lets both onPostExecute and onDestroy call this, in either order. It also
        // covers the case where no task has created the dialog yet.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window if the activity is
        // destroyed while the task runs.
        dismissProgressDialog();
        destroyed = true;
        super.onDestroy();
    }
}
