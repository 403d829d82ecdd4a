/*
 * Lets the user rename an album and optionally replace its cover art, writing the change into
 * every song file's tags with jaudiotagger. The screen shows the current name and album art from
 * the media store; picking an image stores its file path in artworkPath, and the done action
 * either asks first for a persistent document-tree permission or starts WriteTagTask at once. The
 * task builds the artwork once and calls writeTagsToFile for each song of the album. It then
 * either replaces the album-art row or waits on the scanCompleted flag that media-scan callbacks
 * set. Songs outside primary external storage are copied locally, tagged and copied back through
 * the granted tree, and writeFailed decides whether the new name is returned to the caller.
 */
package com.zensanix.musicplayermp3.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.signature.ObjectKey;
import com.zensanix.musicplayermp3.ImageLoader;
import com.zensanix.musicplayermp3.GridSpacingDecoration;
import com.zensanix.musicplayermp3.MediaUtils;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.ThemeUtils;
import com.zensanix.musicplayermp3.dialog.SdImageAdapter;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.datatype.Artwork;

public class TagAlbumEditActivity extends AppCompatActivity {

    /**
     * Holds the edited name; it is read again on the background thread for every song and when the
     * result is handed back.
     */
    private AppCompatEditText albumEditText;
    /**
     * The name the screen was opened with, compared against the edit box to tell whether anything
     * changed.
     */
    String albumName;
    /**
     * Media-store album id, used to list the album's songs and to address its album-art row.
     */
    long albumId;
    private ImageView albumImageView;
    /**
     * Filesystem path of the picked cover image, null until one is picked. Non-null both enables
     * the done action and makes the task replace the album-art row instead of waiting for scans.
     */
    private String artworkPath = null;
    private String artworkUri = null;
    /**
     * Created anew by each showProgressDialog call, and dismissed from onDestroy or when the task
     * finishes.
     */
    ProgressDialog progressDialog;
    // Set from the media scanner's thread while the background task waits for it.
    volatile boolean scanCompleted;
    boolean destroyed;
    // Set when a song's file could not be written, so the new name is not handed back as saved.
    boolean writeFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_album);

        // Theme index from default preferences, 0 when never set. It is published to MainActivity
        // and applied before any view styling below.
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("theme_index", 0);

        MainActivity.themeIndex = themeIndex;
        ThemeUtils.applyWindowTheme(this,themeIndex);

        // The starting intent must carry both extras; a missing album_id reads as 0.
        albumName = getIntent().getExtras().getString("album_name");
        albumId = getIntent().getExtras().getLong("album_id");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.edit_album));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        albumEditText = (AppCompatEditText)findViewById(R.id.album_edit);
        albumImageView = (ImageView)findViewById(R.id.album_image);
        AppCompatButton cancel = (AppCompatButton)findViewById(R.id.cancel_tag);
        // Leaving through the cancel button needs confirmation, and confirming finishes without
        // writing anything.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(TagAlbumEditActivity.this)
                        .setTitle(getString(R.string.dialog_title_confirm))
                        .setMessage(getString(R.string.dialog_msg_edit))
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                finish();
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        })
                        .create()
                        .show();
            }
        });
        FloatingActionButton photoFab = (FloatingActionButton)findViewById(R.id.photo_fab);
        // The button is tinted with the accent colour of the same theme index.
        photoFab.setBackgroundTintList(android.support.v4.content.ContextCompat.getColorStateList(this,ThemeUtils.getAccentThemeRes(this,themeIndex)));
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frame_layout);
        albumEditText.setText(albumName);
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);

        // isDestroyed exists only from API 17, so older devices keep the layout's image. The cache
        // key is the album's modification time, so a changed album does not reuse a stale cached
        // picture.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()){
            ImageLoader.with(this).asDrawableFromUri(albumArtUri)
            .withCacheKey(new ObjectKey(String.valueOf(MediaUtils.getAlbumDateModified(this,albumId))))
            .withPlaceholder(R.drawable.ic_audiotrack_white_48dp)
            .withError(R.drawable.ic_audiotrack_white_48dp)
            .into(albumImageView);
        }
        photoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked image comes back in onActivityResult under request code 93.
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto,93);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu, this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tag_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_done:
                // Only a picked image or a changed name counts as an edit; otherwise the item is
                // reported as not handled and nothing is written.
                if (artworkPath != null || !albumEditText.getText().toString().equals(albumName)){
                    // On Lollipop and later, having no persisted URI permission at all leads to
                    // this hint dialog instead of writing. Writing then starts from
                    // onActivityResult once a tree has been granted under code 92.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getContentResolver().getPersistedUriPermissions().isEmpty()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        View view = LayoutInflater.from(this).inflate(R.layout.sd_dialog,null);
                        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.dialog_recyclerView);
                        // Two-column grid with 10 of spacing between cells, including the edges.
                        recyclerView.setLayoutManager(new GridLayoutManager(this,2));
                        recyclerView.addItemDecoration(new GridSpacingDecoration(2,10, true));
                        builder.setView(view);
                        builder.setTitle(R.string.dialog_title_hint);
                        builder.setMessage(R.string.dialog_permission_msg)
                        .setPositiveButton(R.string.dialog_select_button, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialogInterface, int i) {
                               Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                               startActivityForResult(intent,92);
                               dialogInterface.dismiss();
                           }
                       })
                        .setNegativeButton(android.R.string.cancel,null);
                        Dialog dialog = builder.create();
                        // The adapter is set after the dialog is built and fills the grid with
                        // four drawables.
                        recyclerView.setAdapter(new SdImageAdapter(new int[]{
                                R.drawable.sdcard1,
                                R.drawable.sdcard2,
                                R.drawable.sdcard3,
                                R.drawable.sdcard4
                        }));
                        dialog.show();
                        
                    }else{
                        // Permission already held, or pre-Lollipop: write straight away with the
                        // text as it is now.
                        WriteTagTask task = new WriteTagTask(this);
                        task.execute(albumEditText.getText().toString());
                    }
                    return true;
                }
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled or failed results are ignored entirely, including the call to super.
        if(resultCode == RESULT_OK){
            // The granted tree is persisted for read and write, because writeTagsToFile later
            // takes the first persisted permission as the root for songs on other storage.
            if(requestCode == 92){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Uri treeUri = data.getData();
                    DocumentFile.fromTreeUri(this,treeUri);
                    grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    WriteTagTask task = new WriteTagTask(this);
                    // Writing begins only after the permission is stored, so the tree lookup in
                    // writeTagsToFile finds it.
                    task.execute(albumEditText.getText().toString());
                }
            }else if(requestCode == 93){
                Uri imageUri = data.getData();
                artworkUri = imageUri.toString();
                // The DATA column yields the image's filesystem path, which
                // Artwork.createArtworkFromFile needs as a File.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                // A picker row that is missing or has no file path is reported as a failed image.
                if(cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) != -1) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picPath = cursor.getString(columnIndex);
                    cursor.close();
                    // Setting the path here is what later switches the task to replacing the
                    // album-art row.
                    artworkPath = picPath;
                    // The preview loads from the content URI, while the path is kept for tagging.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()){
                        ImageLoader.with(this).asDrawableFromUri(imageUri)
                        .withPlaceholder(R.drawable.ic_audiotrack_white_48dp)
                        .withError(R.drawable.ic_audiotrack_white_48dp)
                        .into(albumImageView);
                    }
                }else{
                    if(cursor != null) {
                        cursor.close();
                    }
                    Toast.makeText(this,getString(R.string.toast_image_failed),Toast.LENGTH_SHORT).show();
                }
            }
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * Static and holding only a weak reference, so the running task does not keep a closed
     * activity alive; each step re-reads the reference and does nothing if it has been cleared.
     */
    private static class WriteTagTask extends AsyncTask<String,Void,Void>{

        private WeakReference<TagAlbumEditActivity>activityRef;

        public WriteTagTask(TagAlbumEditActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the blocking dialog is up before any
            // file is touched.
            if(activityRef.get() != null){
                activityRef.get().showProgressDialog();
            }
        }

        @Override
        protected Void doInBackground(String...params) {
            // Read once, so the activity stays reachable for the rest of this method.
            final TagAlbumEditActivity activity = activityRef.get();
            if(activity != null){
                ArrayList<Song>songs = MediaUtils.getSongsByAlbum(activity,activity.albumId);
                Artwork artwork;
                // The artwork is read once and shared by every song; an unreadable image falls
                // back to null, and then only the name is written.
                try {
                    if(activity.artworkPath != null) {
                        artwork = Artwork.createArtworkFromFile(new File(activity.artworkPath));
                    }else{
                        artwork = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    artwork = null;
                }
                // A NullPointerException from any song stops the loop, leaving later songs
                // unwritten. The album is then renamed directly in the media store and
                // scanCompleted is set so the wait below ends.
                try {
                    for (Song song : songs) {
                        activity.writeTagsToFile(activity, song, artwork);
                    }

                }catch (NullPointerException e){
                    MediaUtils.renameAlbum(activity, activity.albumId, params[0]);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.toast_edit_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                    activity.scanCompleted = true;
                }
                // With new artwork the media store row is replaced; without it the task returns
                // only after scanCompleted is set by a scan callback or the path above, or at once
                // when the album has no songs and so no scan was asked for.
                if(activity.artworkPath != null) {

                    // Called on this background thread; updateAlbumArt posts its own toasts to the
                    // UI thread.
                    activity.updateAlbumArt(activity, activity.albumId, activity.artworkPath);

                }else{
                    // Logs the flag on every pass until the exit condition holds.
                    do{
                        Log.d("TagAlbumEditActivity","doInBackground: bool "+activity.scanCompleted);
                    }while(!activity.scanCompleted && !songs.isEmpty());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once doInBackground has returned.
            finishWithResult(result);
        }

        protected void finishWithResult(Void result){
            super.onPostExecute(result);
            TagAlbumEditActivity activity = activityRef.get();
            if(activity != null){
                // destroyed is checked so a screen already torn down is not finished or given a
                // result a second time.
                if(!activity.destroyed){
                    activity.hideProgressDialog();
                    // Hands the edited album name back to the caller under "_album_name" with
                    // result code 95, only when every song's file was written; otherwise the user
                    // is told and nothing is handed back.
                    if(activity.writeFailed){
                        Toast.makeText(activity, activity.getString(R.string.toast_edit_failed), Toast.LENGTH_SHORT).show();
                    }else{
                        activity.setResult(95,new Intent().putExtra("_album_name",activity.albumEditText.getText().toString()));
                    }
                    activity.finish();
                }
            }
        }
    }

    /**
     * Tags one song's file in place, or through a local copy when it lies on storage reached only
     * through the granted document tree. Every read or write failure is recorded in writeFailed,
     * and each path ends by asking for a media scan whose callback sets scanCompleted.
     */
    private void writeTagsToFile(TagAlbumEditActivity activity, Song song, Artwork artwork){
        // A path outside the primary external storage root is taken to need the document tree, but
        // only from Lollipop.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (!song.getPath().contains(Environment.getExternalStorageDirectory().toString()))) {
            // The first persisted permission is taken as the tree root, so it has to be the tree
            // granted in onActivityResult.
            DocumentFile file = DocumentFile.fromTreeUri(this,getContentResolver().getPersistedUriPermissions().get(0).getUri());
            // Walks the tree one path segment per level, starting at index 3. For example,
            // "/storage/card/Music/a.mp3" splits into "", "storage", "card", "Music", "a.mp3", so
            // Music is looked up under the root and then a.mp3 inside it. Once a lookup returns
            // null, file stays null.
            String[] tokens = song.getPath().split("\\/");
            for(int t = 3;t < tokens.length;t++){
                if(file != null) {
                    file = file.findFile(tokens[t]);
                }
            }
            // jaudiotagger works on a java.io.File, so the document is first copied to local
            // storage and edited there.
            File destination = MediaUtils.copyDocumentToStorage(this,file);
            // parentFile is read here, before file.delete() runs below, and is where the tagged copy is
            // written back.
            DocumentFile parentFile = file.getParentFile();
            try {
                AudioFile audioFile = AudioFileIO.read(destination);
                Tag tag = audioFile.getTag();
                // The album field is rewritten only when this song's current album differs from
                // the new name.
                if(!(albumEditText.getText().toString().equals(song.getAlbum()))) {
                    tag.setField(FieldKey.ALBUM, albumEditText.getText().toString());
                }
                // Existing artwork is removed before the new one is set; errors here are
                // swallowed, so the name change still commits.
                if(artwork !=null){
                    try {
                        tag.deleteArtworkField();
                        tag.setField(artwork);
                    }catch(Exception ignored){}
                }
                audioFile.commit();
            } catch (CannotReadException | IOException | TagException
                    | ReadOnlyFileException | InvalidAudioFrameException
                    | CannotWriteException e) {
                // The failure is recorded and the copy-back below still runs.
                e.printStackTrace();
                writeFailed = true;
            }
            file.delete();
            // The local copy is deleted once it has been written back; if that fails it is kept,
            // so the song is not lost with the deleted original.
            if(MediaUtils.copyFileToDocument(activity,destination,parentFile)){
                destination.delete();
            }else{
                writeFailed = true;
            }
            // The rescan lets the media store pick up the new tags, and its callback sets the flag
            // that doInBackground waits on.
            MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    scanCompleted = true;
                }
            };
            // The scan callback arrives on the scanner's thread, not this one.
            MediaScannerConnection.scanFile(activity, new String[]{song.getPath()}, null, listener);
        }else{
            // Primary storage, or pre-Lollipop: the file is edited directly at its own path.
            try {
                AudioFile audioFile = AudioFileIO.read(new File(song.getPath()));
                Tag tag = audioFile.getTag();
                if(!(albumEditText.getText().toString().equals(song.getAlbum()))) {
                    tag.setField(FieldKey.ALBUM, albumEditText.getText().toString());
                }
                if(artwork !=null){
                    try {
                        tag.deleteArtworkField();
                        tag.setField(artwork);
                    }catch(Exception ignored){}
                }
                // Writes the changed tag back into the same file.
                audioFile.commit();

            } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException | CannotWriteException e) {
                e.printStackTrace();
                writeFailed = true;
            }
            MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    scanCompleted = true;
                }
            };
            MediaScannerConnection.scanFile(activity, new String[]{song.getPath()}, null, listener);
        }
    }

    public void updateAlbumArt(Context context, long id, String path) {
         Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), id);

        // Delete the old album art
        context.getContentResolver().delete(uri, null, null);

        ContentValues values = new ContentValues();
        values.put("album_id", id);
        values.put("_data", path);

        // Insert the new album art and notify the media store on success
        if (context.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), values) != null) {
            context.getContentResolver().notifyChange(Uri.parse("content://media"), null);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TagAlbumEditActivity.this,getString(R.string.toast_updated), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TagAlbumEditActivity.this,getString(R.string.toast_failed),Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The dialog cannot be cancelled, so the user cannot leave the screen while the task is
     * writing files.
     */
    private void showProgressDialog(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Can be called when the dialog was never shown or is already gone, since both onDestroy and
     * the finishing task call it.
     */
    private void hideProgressDialog(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
    @Override
    protected void onDestroy(){
        // Dismissed first so no dialog window outlives the activity.
        hideProgressDialog();
        destroyed = true; //WriteTagTask checks this before finishing an already destroyed activity
        super.onDestroy();
    }
}
