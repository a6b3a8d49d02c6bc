/*
 * Maps file names to type icons for list rows. The first getInstance call builds the single
 * instance. Its constructor stores the Resources, fills the static table from extensions to type
 * keys, and decodes one bitmap per type key into a second static table. getIcon then finds a
 * directory's folder icon or a file's icon by its last extension, falling back to the unknown
 * icon.
 */
package com.dorsanor.app.btexplorer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Hashtable;

final class IconCache {

    /**
     * Set by the constructor before loadIcons runs, because that static method decodes from it.
     */
    private static Resources resources = null;
    private static IconCache instance = null;
    /**
     * Keys are extensions with the leading dot, in upper case, as getIcon builds them.
     */
    private static Hashtable<String, String> extensionTypes = new Hashtable<String, String>();
    /**
     * Holds one decoded bitmap per type key, shared by every lookup.
     */
    private static Hashtable<String, Bitmap> typeIcons = new Hashtable<String, Bitmap>();
    private Context context = null;

    private IconCache(Context context) {
        this.context = context;
        resources = this.context.getResources();
        registerExtensions();
        loadIcons();
    }

    /**
     * Only the first caller's context is kept; contexts passed on later calls are ignored.
     */
    static IconCache getInstance(Context context) {
        if (instance == null) {
            synchronized (IconCache.class) {
                instance = new IconCache(context);
            }
        }
        return instance;
    }

    /**
     * Every type value registered here has a matching key in loadIcons, so a known extension
     * always reaches an entry in typeIcons.
     */
    private static void registerExtensions() {

        extensionTypes.put(".BMP", "IMAGE");
        extensionTypes.put(".JPG", "IMAGE");
        extensionTypes.put(".JPEG", "IMAGE");
        extensionTypes.put(".GIF", "IMAGE");
        extensionTypes.put(".TIF", "IMAGE");
        extensionTypes.put(".TIFF", "IMAGE");
        extensionTypes.put(".PNG", "IMAGE");
        extensionTypes.put(".MP1", "MUSIC");
        extensionTypes.put(".MP2", "MUSIC");
        extensionTypes.put(".MP3", "MUSIC");
        extensionTypes.put(".AU", "MUSIC");
        extensionTypes.put(".AUD", "MUSIC");
        extensionTypes.put(".MID", "MUSIC");
        extensionTypes.put(".MIDI", "MUSIC");
        extensionTypes.put(".3GP", "VIDEO");
        extensionTypes.put(".3GP2", "VIDEO");
        extensionTypes.put(".3GPP", "VIDEO");
        extensionTypes.put(".3GPP2", "VIDEO");
        extensionTypes.put(".AVI", "VIDEO");
        extensionTypes.put(".FLV", "VIDEO");
        extensionTypes.put(".HDMOV", "VIDEO");
        extensionTypes.put(".M21", "VIDEO");
        extensionTypes.put(".M2T", "VIDEO");
        extensionTypes.put(".M4E", "VIDEO");
        extensionTypes.put(".MOV", "VIDEO");
        extensionTypes.put(".MP2V", "VIDEO");
        extensionTypes.put(".MPEG", "VIDEO");
        extensionTypes.put(".MPEG4", "VIDEO");
        extensionTypes.put(".SWF", "VIDEO");
        extensionTypes.put(".TXT", "TEXT");
        extensionTypes.put(".DOC", "DOC");
        extensionTypes.put(".DB", "DB");
        extensionTypes.put(".XML", "XML");
        extensionTypes.put(".HTML", "HTML");
        extensionTypes.put(".HTM", "HTML");
        extensionTypes.put(".ZIP", "ARCHIVE");
        extensionTypes.put(".TAR", "ARCHIVE");
        extensionTypes.put(".JAR", "ARCHIVE");
        extensionTypes.put(".EAR", "ARCHIVE");
        extensionTypes.put(".WAR", "ARCHIVE");
        extensionTypes.put(".PDF", "PDF");
        extensionTypes.put(".APK", "APK");
        extensionTypes.put(".VCF", "VCARD");
        extensionTypes.put(".TTF", "FONT");
    }

    /**
     * Each drawable is decoded once here, so lookups return the same Bitmap objects rather than
     * decoding again.
     */
    private static void loadIcons() {

        Bitmap folder = BitmapFactory.decodeResource(resources, R.drawable.folder_yellow);
        Bitmap img = BitmapFactory.decodeResource(resources, R.drawable.ic_img);
        Bitmap music = BitmapFactory.decodeResource(resources, R.drawable.ic_music);
        Bitmap video = BitmapFactory.decodeResource(resources, R.drawable.ic_video);
        Bitmap text = BitmapFactory.decodeResource(resources, R.drawable.ic_txt);
        Bitmap doc = BitmapFactory.decodeResource(resources, R.drawable.ic_doc);
        Bitmap db = BitmapFactory.decodeResource(resources, R.drawable.ic_db);
        Bitmap xml = BitmapFactory.decodeResource(resources, R.drawable.ic_xml);
        Bitmap html = BitmapFactory.decodeResource(resources, R.drawable.ic_html);
        Bitmap archive = BitmapFactory.decodeResource(resources, R.drawable.ic_archive);
        Bitmap pdf = BitmapFactory.decodeResource(resources, R.drawable.ic_pdf);
        Bitmap vcard = BitmapFactory.decodeResource(resources, R.drawable.ic_vcard);
        Bitmap android = BitmapFactory.decodeResource(resources, R.drawable.ic_android);
        Bitmap font = BitmapFactory.decodeResource(resources, R.drawable.ic_font);
        Bitmap unknown = BitmapFactory.decodeResource(resources, R.drawable.ic_unknown);

        typeIcons.put("FOLDER", folder);
        typeIcons.put("IMAGE", img);
        typeIcons.put("MUSIC", music);
        typeIcons.put("VIDEO", video);
        typeIcons.put("TEXT", text);
        typeIcons.put("DOC", doc);
        typeIcons.put("DB", db);
        typeIcons.put("XML", xml);
        typeIcons.put("HTML", html);
        typeIcons.put("ARCHIVE", archive);
        typeIcons.put("PDF", pdf);
        typeIcons.put("VCARD", vcard);
        typeIcons.put("APK", android);
        typeIcons.put("FONT", font);
        typeIcons.put("UNKNOWN", unknown);
    }

    /**
     * Directories always get the folder icon. For files, the text from the last dot is upper-cased
     * and looked up. "photo.jpg" gives ".JPG", which maps to IMAGE. "a.tar.gz" gives ".GZ", which
     * is unregistered and falls to UNKNOWN. A name with no dot, such as "README", keeps the
     * UNKNOWN default.
     */
    Bitmap getIcon(String fileName, boolean isDir) {

        String type = null;
        Bitmap bm = typeIcons.get("UNKNOWN");

        if (isDir) {
            bm = typeIcons.get("FOLDER");
        } else {
            int dot = fileName.lastIndexOf(".");
            if (dot != -1) {
                // The upper-casing makes the match case-insensitive, so "x.Png" and "x.PNG" both
                // map to IMAGE.
                String fileExtension = fileName.substring(dot).toUpperCase();
                type = extensionTypes.get(fileExtension);
                if (type == null) type = "UNKNOWN";
                bm = typeIcons.get(type);
            }
        }
        return bm;
    }
}
