package collaboration.common.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import collaboration.common.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An emoji of the input panels. A picture emoji is written in a message as its name between
 * brackets, "[smile]", and shown as its picture; an animated (GIF) emoji is sent as an attachment,
 * the GIF file at sourcePath.
 * <p>
 * The groups come from the resources (names and pictures in arrays_ui.xml) and are read again when
 * the language changes; the GIF files are copied out of the raw resources once, so they can be
 * sent like any other file.
 */
public class Emoji {

    public enum EmojiType {
        EMOJI,
        GIF
    }

    /** One tab of the emoji panel. */
    public static class EmojiGroup {
        public String tabName;
        /** True for a group whose emoji are sent as attachments rather than written in the text. */
        public boolean isAttachment;
        public ArrayList<Emoji> emojis = new ArrayList<Emoji>();
    }

    /** The groups, picture emoji first; the same list object is refilled on reload. */
    public static final ArrayList<EmojiGroup> emojiGroups = new ArrayList<EmojiGroup>();

    private static final Pattern EMOJI_TEXT = Pattern.compile("\\[([^\\[\\]]+)\\]");
    private static final String GIF_FOLDER = "emoji";

    private static Context appContext;
    private static final HashMap<String, Emoji> emojisByText = new HashMap<String, Emoji>();

    public EmojiType type;
    /** The name, written between brackets in the text. */
    public String text;
    /** The picture shown for it. */
    public int resourceId;
    /** For a GIF emoji, the file that is sent. */
    public String sourcePath;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
        reloadEmojis(appContext);
    }

    /** Reads the groups again, for instance in the new language. */
    public static synchronized void reloadEmojis(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        Resources resources = context.getResources();
        emojiGroups.clear();
        emojisByText.clear();

        EmojiGroup pictures = new EmojiGroup();
        pictures.tabName = resources.getString(R.string.emoji_tab_classic);
        pictures.isAttachment = false;
        String[] names = resources.getStringArray(R.array.emoji_names);
        TypedArray images = resources.obtainTypedArray(R.array.emoji_images);
        for (int i = 0; i < names.length; i++) {
            Emoji emoji = new Emoji();
            emoji.type = EmojiType.EMOJI;
            emoji.text = names[i];
            emoji.resourceId = images.getResourceId(i, 0);
            pictures.emojis.add(emoji);
            emojisByText.put(emoji.text, emoji);
        }
        images.recycle();
        emojiGroups.add(pictures);

        EmojiGroup gifs = new EmojiGroup();
        gifs.tabName = resources.getString(R.string.emoji_tab_gif);
        gifs.isAttachment = true;
        String[] gifNames = resources.getStringArray(R.array.emoji_gif_names);
        TypedArray gifFiles = resources.obtainTypedArray(R.array.emoji_gif_files);
        File folder = new File(context.getFilesDir(), GIF_FOLDER);
        for (int i = 0; i < gifNames.length; i++) {
            int rawId = gifFiles.getResourceId(i, 0);
            File file = new File(folder, resources.getResourceEntryName(rawId) + ".gif");
            if (!copyRaw(resources, rawId, file)) {
                continue;
            }
            Emoji emoji = new Emoji();
            emoji.type = EmojiType.GIF;
            emoji.text = gifNames[i];
            emoji.resourceId = rawId;
            emoji.sourcePath = file.getAbsolutePath();
            gifs.emojis.add(emoji);
        }
        gifFiles.recycle();
        if (!gifs.emojis.isEmpty()) {
            emojiGroups.add(gifs);
        }
    }

    private static boolean copyRaw(Resources resources, int rawId, File file) {
        if (file.length() > 0) {
            return true;
        }
        File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resources.openRawResource(rawId);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            file.delete();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // Nothing more to do with a stream that fails to close.
            }
        }
    }

    /** The emoji of any group with this name, or null. */
    public static Emoji getEmojiByTextInEmojiGroups(String text) {
        for (EmojiGroup group : emojiGroups) {
            for (Emoji emoji : group.emojis) {
                if (emoji.text.equals(text)) {
                    return emoji;
                }
            }
        }
        return null;
    }

    /**
     * The text with each "[name]" of a picture emoji shown as that picture, at about the height of
     * a line of body text. Spans the text already has are kept; null gives empty text.
     */
    public static Spannable getSpanned(CharSequence text) {
        int size = appContext == null ? 0
                : Math.round(20 * appContext.getResources().getDisplayMetrics().density);
        return getSpanned(text, size);
    }

    /** As getSpanned(text), with pictures of the given size in pixels. */
    public static Spannable getSpanned(CharSequence text, int size) {
        SpannableString spanned = new SpannableString(text == null ? "" : text);
        if (appContext == null || spanned.length() == 0) {
            return spanned;
        }
        Matcher matcher = EMOJI_TEXT.matcher(spanned);
        while (matcher.find()) {
            Emoji emoji = emojisByText.get(matcher.group(1));
            if (emoji == null) {
                continue;
            }
            Drawable drawable = appContext.getResources().getDrawable(emoji.resourceId);
            drawable.setBounds(0, 0, size, size);
            spanned.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
                    matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanned;
    }
}
