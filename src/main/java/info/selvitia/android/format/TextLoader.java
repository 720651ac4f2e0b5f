/*
 * Turns emoticon texts inside a message into inline pictures. decorate() loads the icon set on its
 * first call through load(), which fills icons (text to picture file) and texts (the same keys,
 * longest first). While icondef.xml is absent, load() returns false and is tried again on the next
 * call. bitmap() decodes each picture on first use and keeps it in bitmaps for the life of the
 * loader, failed ones included.
 */
package info.selvitia.android.format;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Xml;
import android.widget.TextView;

import info.selvitia.android.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Shows emoticon texts as pictures, from the icon set in AppPaths.rootDir/default/icondef.xml
 * (XEP-0038: <icon><text>:)</text><object mime="image/png">smile.png</object></icon>, the
 * pictures in the same folder). Without that file nothing changes.
 */
public class TextLoader {
    private final Context context;
    private Map<String, String> icons;           // emoticon text -> picture file
    private List<String> texts;                  // the emoticon texts, longest first
    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    public TextLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Replaces each emoticon text in ssb from start on by its picture, sized to tv's line. */
    public void decorate(TextView tv, SpannableStringBuilder ssb, int start, String account, String chatJid) {
        if (icons == null && !load()) {
            return;
        }
        String text = ssb.toString();
        // Each picture is scaled to a square of one text line, e.g. a 48 px line height gives 48 x
        // 48 bounds.
        int size = tv.getLineHeight();
        for (int i = start; i < text.length(); i++) {
            // Longest text first: where both ":-)" and ":-))" match, the longer one wins.
            for (String emoticon : texts) {
                if (text.startsWith(emoticon, i)) {
                    Bitmap bitmap = bitmap(icons.get(emoticon));
                    // Without a picture, the next shorter text is tried at the same position.
                    if (bitmap != null) {
                        BitmapDrawable d = new BitmapDrawable(context.getResources(), bitmap);
                        d.setBounds(0, 0, size, size);
                        ssb.setSpan(new ImageSpan(d), i, i + emoticon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Jumps past the match; the -1 offsets the loop's i++, e.g. ":)" at 3
                        // moves i to 4 and scanning goes on at 5.
                        i += emoticon.length() - 1;
                        break;
                    }
                }
            }
        }
    }

    private Bitmap bitmap(String file) {
        // containsKey, not a null check, so a picture that failed to open or decode is stored as
        // null and not read again.
        if (!bitmaps.containsKey(file)) {
            Bitmap bitmap = null;
            try (InputStream in = new FileInputStream(AppPaths.rootDir + "/default/" + file)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // a missing picture leaves its text as it is
            }
            bitmaps.put(file, bitmap);
        }
        return bitmaps.get(file);
    }

    /** Reads icondef.xml once it exists; false while it does not. */
    private boolean load() {
        File file = new File(AppPaths.rootDir + "/default/icondef.xml");
        if (!file.exists()) {
            return false;
        }
        Map<String, String> map = new HashMap<>();
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            List<String> iconTexts = new ArrayList<>();
            String object = null;
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                // Each icon starts a fresh list of texts and forgets the previous object.
                if (e == XmlPullParser.START_TAG && parser.getName().equals("icon")) {
                    iconTexts.clear();
                    object = null;
                } else if (e == XmlPullParser.START_TAG && parser.getName().equals("text")) {
                    iconTexts.add(parser.nextText().trim());
                } else if (e == XmlPullParser.START_TAG && parser.getName().equals("object")) {
                    object = parser.nextText().trim();
                } else if (e == XmlPullParser.END_TAG && parser.getName().equals("icon") && object != null) {
                    for (String t : iconTexts) {
                        // An empty text would match at every position, so it is dropped.
                        if (t.length() > 0) {
                            map.put(t, object);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // a broken file is not read again: the icons read up to the fault are used
            e.printStackTrace();
        }
        List<String> sorted = new ArrayList<>(map.keySet());
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        // Both fields are set only after parsing and sorting end, icons last, so icons != null in
        // decorate() means texts is ready.
        texts = sorted;
        icons = map;
        return true;
    }
}
