package collaboration.common.emoji;

import static org.junit.Assert.assertEquals;

import android.text.Spannable;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    @Test
    public void getSpannedShowsKnownEmojiNamesAsPictures() {
        Emoji.initialize(RuntimeEnvironment.getApplication());
        String text = "Hi [smile], [nobody] [thumbs up]";

        Spannable spanned = Emoji.getSpanned(text);

        assertEquals(text, spanned.toString());
        ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertEquals(text.indexOf("[smile]"), spanned.getSpanStart(spans[0]));
        assertEquals(text.indexOf(","), spanned.getSpanEnd(spans[0]));
        assertEquals(text.indexOf("[thumbs up]"), spanned.getSpanStart(spans[1]));
        assertEquals(text.length(), spanned.getSpanEnd(spans[1]));
    }
}
