/*
 * Describes one audio file in the list: its path, the title cut from that path, its folder, a
 * File, and its length in seconds read from the audio header. A track can be built from a path, a
 * File, or a content or file URI. The URI form resolves a file path first; when none is found, it
 * leaves everything but the URI unset. Rename, size and the attribute queries all work on the held
 * File, and setFile keeps the path and title in step with it.
 */
package ua.a5.voice.remover.trackplayer;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

import ua.a5.voice.remover.constants.Constants;

public class Track implements Serializable {

    /**
     * Unit codes for size(): bytes, kilobytes and megabytes in steps of 1024.
     */
    public static final int BYTE = 1;
    public static final int KILOBYTE = 2;
    public static final int MEGABYTE = 3;
    // full filename(path),title,file
    private String pathToTrack;
    private String title;
    private File file;
    /**
     * Length in seconds from the audio header; stays 0 when the file cannot be read.
     */
    private int duration;
    // Uri isn't Serializable; a deserialized track plays from its path.
    private transient Uri uri;
    /**
     * The path prefix before the title, ending in a slash; set once in init and kept through
     * renames.
     */
    private String trackFolder;

    public Track(String path) {
        this.pathToTrack = path;
        init(this.pathToTrack);
    }

    /**
     * The path constructor builds its own File, and the given File then replaces it, so the
     * caller's instance is the one held.
     */
    public Track(File aFile) {
        this(aFile.getAbsolutePath());
        this.file = aFile;
    }

    /**
     * When the URI resolves to no path, init is skipped: title, file and folder stay null and
     * duration stays 0.
     */
    public Track(Activity activity,Uri uri) {
        this.uri = uri;
        this.pathToTrack = getRealPathFromURI(activity,uri);
        if(pathToTrack != null) {
            init(this.pathToTrack);
        }
    }

    private void init(String path) {

        this.title = getTitleFromPath(path);
        // The title is cut from the end, so "/music/a.mp3" gives "/music/" with the trailing
        // slash kept.
        this.trackFolder = path.substring(0, path.length() - title.length());
        this.file = new File(path);

        // jaudiotagger reads the header to find the length; each read failure is printed and
        // passed over, so a bad file still yields a track.
        AudioFile audioFile = null;
        try {
            audioFile = AudioFileIO.read(file);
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
        }
        if (audioFile != null) {
            this.duration = audioFile.getAudioHeader().getTrackLength();
        }
    }

    /**
     * Returns the text after the last slash; a path with no slash gives the whole string, as
     * lastIndexOf returns -1.
     */
    public String getTitleFromPath(String path) {
        int lastSlashPos = path.lastIndexOf("/");
        return path.substring(lastSlashPos + 1, path.length());
    }

    public String getRealPathFromURI(Activity activity,Uri contentUri) {
        // A content:// URI gives the file path in its media store DATA column, or null when the
        // resolver gives none. Any other URI gives its path, so file:///sdcard/a.mp3 gives
        // /sdcard/a.mp3; null when it has none.
        if (!ContentResolver.SCHEME_CONTENT.equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        String path = null;
        Cursor cursor = activity.getContentResolver().query(contentUri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Every MP3 constant in the title is replaced by an underscore, the current time in the
     * ddMMyy_HHmm format and the constant again, and the KK prefix goes in front. A title without
     * the constant gets no time added.
     */
    public String getOutputName() {
        String dateSuffix = "_" + Constants.Format.ddMMyy_HHmm.format(new Date());
        String outName = getTitle().replace(Constants.FileSystem.MP3,dateSuffix + Constants.FileSystem.MP3);
        return Constants.FileSystem.KK + outName;
    }

    /**
     * The new file goes in the original folder. The title and path change only if the file was
     * renamed, which is returned, and trackFolder is never updated.
     */
    public boolean rename(String newName) {
        // File.renameTo reports failure by returning false, not by throwing.
        File nf = new File(getTrackFolder() + File.separator + newName);
        boolean renamed = file.renameTo(nf);
        if(renamed) {
            setFile(nf);
        }
        return renamed;
    }

    /**
     * Takes the file length, or 0 with no file. BYTE returns it raw. KILOBYTE and MEGABYTE divide
     * by 1024 or 1024² and round to two places, so 1,000,000 bytes gives 0.95 MB. Any other code
     * gives 0.0.
     */
    public double size(int type) {
        long l = 0;
        if(file != null) {
            l = file.length();
        }
        double filesize = 0.0;
        switch(type) {
            case Track.BYTE:
                return l;
            case Track.KILOBYTE:
                filesize = l*1.0/1024;
                break;
            case Track.MEGABYTE:
                filesize = l*1.0/(1024*1024);
                break;
        }
        return Math.round(filesize * 100.0) / 100.0;
    }

    /**
     * File.lastModified is 0 for a missing file, which gives time zero.
     */
    public Date getLastModifiedDate() {
        return new Date(file.lastModified());
    }

    /**
     * A file that cannot be read counts as not read-only.
     */
    public boolean isReadonly() {
        return file.canRead() && !file.canWrite();
    }

    public boolean isHidden() {
        return file.isHidden();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPathToTrack() {
        return pathToTrack;
    }

    public void setPathToTrack(String pathToTrack) {
        this.pathToTrack = pathToTrack;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getTrackFolder() {
        return trackFolder;
    }

    public File getFile() {
        return file;
    }

    /**
     * The path and title follow the new file; trackFolder does not.
     */
    public void setFile(File file) {
        this.file = file;
        this.pathToTrack = this.file.getAbsolutePath();
        this.title = getTitleFromPath(this.pathToTrack);
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
