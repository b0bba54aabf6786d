/*
 * Part of the UPnP media-server stand-in (FolderMediaServer): the ContentDirectory service of a media
 * server on the LAN, computed from a folder on every Browse. The folder is the root container "0";
 * its folders are storage-folder containers, its audio files (MP3, FLAC, Ogg) music tracks whose
 * title, artist, album and duration are read from their tags with the libraries the app itself uses
 * (mp3agic, vorbis-java), and its pictures image items; each item has an http resource on the
 * stand-in's file server. An audio file whose tags can't be read is listed without a duration, by its
 * file name. Object ids are the paths relative to the folder.
 */
package mediaserver;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.gagravarr.flac.FlacFile;
import org.gagravarr.ogg.OggFile;
import org.gagravarr.ogg.OggStreamIdentifier;
import org.gagravarr.ogg.audio.OggAudioHeaders;
import org.gagravarr.ogg.audio.OggAudioStatistics;
import org.gagravarr.ogg.audio.OggAudioStream;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.vorbis.VorbisFile;
import org.gagravarr.vorbis.VorbisStyleComments;
import org.jupnp.model.ModelUtil;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.util.MimeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Each Browse re-reads the disk. browse maps the object id to a canonical file through resolve,
 * which rejects ids outside the root. It then adds DIDL entries through add: the file itself for a
 * metadata browse, or the slice from firstResult of the children list for a children browse, where
 * a maxResults of 0 means all. Audio entries take their duration and names from Tags.read, and
 * every resource URL is the base URL's path followed by the object id.
 */
public class FolderContentDirectory extends AbstractContentDirectoryService {
    private final File root;
    private final URI baseUrl;

    public FolderContentDirectory(File root, URI baseUrl) throws IOException {
        this.root = root.getCanonicalFile();
        this.baseUrl = baseUrl;
    }

    /**
     * The filter and orderBy arguments are ignored in this stub: every property is sent and
     * children always come in file-name order, unlike a ContentDirectory that advertises sort
     * capabilities and orders by the given criteria.
     */
    @Override
    public BrowseResult browse(String objectId, BrowseFlag browseFlag, String filter, long firstResult, long maxResults,
                               SortCriterion[] orderBy) throws ContentDirectoryException {
        File file = resolve(objectId);
        DIDLContent didl = new DIDLContent();
        long total = 1;
        if (browseFlag == BrowseFlag.METADATA) {
            add(didl, file);
        } else {
            List<File> children = children(file);
            total = children.size();
            long end = maxResults == 0 ? total : Math.min(total, firstResult + maxResults);
            for (long i = firstResult; i < end; i++) {
                add(didl, children.get((int) i));
            }
        }
        try {
            return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), total);
        } catch (Exception e) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
        }
    }

    /** The folder or shared file of an object id, which must lie in the folder. */
    File resolve(String objectId) throws ContentDirectoryException {
        try {
            File file = "0".equals(objectId) ? root : new File(root, objectId).getCanonicalFile();
            if (file.exists() && (file.isDirectory() || mimeType(file) != null)
                    && (file.equals(root) || file.getPath().startsWith(root.getPath() + File.separator))) {
                return file;
            }
        } catch (IOException e) {
            // not an object of this folder
        }
        throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, objectId);
    }

    private String id(File file) {
        return file.equals(root) ? "0" : root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** Folders and the files a media server shares (audio, pictures), by name. */
    private static List<File> children(File dir) {
        List<File> children = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory() || mimeType(file) != null) {
                    children.add(file);
                }
            }
        }
        return children;
    }

    public static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "flac":
                return "audio/flac";
            case "ogg":
            case "oga":
            case "opus":
                return "audio/ogg";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            default:
                return null;
        }
    }

    private void add(DIDLContent didl, File file) {
        String id = id(file);
        String parentId = file.equals(root) ? "-1" : id(file.getParentFile());
        if (file.isDirectory()) {
            didl.addContainer(new StorageFolder(id, parentId, file.getName(), null, children(file).size(), null));
            return;
        }
        String mime = mimeType(file);
        String name = file.getName();
        String title = name.substring(0, name.lastIndexOf('.'));
        if (mime.startsWith("image/")) {
            didl.addItem(new ImageItem(id, parentId, title, null, new Res(MimeType.valueOf(mime), file.length(), url(file))));
            return;
        }
        Tags tags;
        try {
            tags = Tags.read(file, mime);
        } catch (Exception e) {
            tags = new Tags();
        }
        Res res = new Res(MimeType.valueOf(mime), file.length(), url(file));
        if (tags.millis >= 0) {
            res.setDuration(ModelUtil.toTimeString(tags.millis / 1000));
        }
        String artist = empty(tags.artist) ? null : tags.artist;
        MusicTrack track = new MusicTrack(id, parentId, empty(tags.title) ? title : tags.title, artist,
                empty(tags.album) ? null : tags.album, artist, res);
        didl.addItem(track);
    }

    private String url(File file) {
        try {
            return new URI(baseUrl.getScheme(), null, baseUrl.getHost(), baseUrl.getPort(), baseUrl.getPath() + id(file), null, null)
                    .toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Tags of an audio file; millis is -1 when the duration is unknown. */
    public static class Tags {
        String title;
        String artist;
        String album;
        public long millis = -1;

        public static Tags read(File file, String mime) throws Exception {
            if (mime.equals("audio/mpeg")) {
                Mp3File mp3 = new Mp3File(file);
                ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
                Tags tags = tag == null ? new Tags() : of(tag.getTitle(), tag.getArtist(), tag.getAlbum());
                tags.millis = mp3.getLengthInMilliseconds();
                return tags;
            }
            if (mime.equals("audio/flac")) {
                try (FlacFile flac = FlacFile.open(file)) {
                    return flac(flac);
                }
            }
            OggStreamIdentifier.OggStreamType type;
            try (OggFile ogg = new OggFile(new FileInputStream(file))) {
                type = OggStreamIdentifier.identifyType(ogg.getPacketReader().getNextPacket());
            }
            try (OggFile ogg = new OggFile(new FileInputStream(file))) {
                if (type == OggStreamIdentifier.OPUS_AUDIO) {
                    OpusFile opus = new OpusFile(ogg);
                    return ogg(comments(opus.getTags()), opus, opus, 48000);
                } else if (type == OggStreamIdentifier.OGG_VORBIS) {
                    VorbisFile vorbis = new VorbisFile(ogg);
                    return ogg(comments(vorbis.getComment()), vorbis, vorbis, vorbis.getInfo().getRate());
                }
                return flac(FlacFile.open(ogg));
            }
        }

        private static Tags flac(FlacFile flac) throws IOException {
            Tags tags = comments(flac.getTags());
            tags.millis = flac.getInfo().getNumberOfSamples() * 1000 / flac.getInfo().getSampleRate();
            return tags;
        }

        private static Tags ogg(Tags tags, OggAudioHeaders headers, OggAudioStream stream, long rate) throws IOException {
            OggAudioStatistics statistics = new OggAudioStatistics(headers, stream);
            statistics.calculate();
            tags.millis = statistics.getLastGranule() * 1000 / rate;
            return tags;
        }

        private static Tags comments(VorbisStyleComments comments) {
            return of(comments.getTitle(), comments.getArtist(), comments.getAlbum());
        }

        private static Tags of(String title, String artist, String album) {
            Tags tags = new Tags();
            tags.title = title;
            tags.artist = artist;
            tags.album = album;
            return tags;
        }
    }
}
