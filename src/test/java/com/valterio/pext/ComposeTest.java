package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeTest extends AppTest {
    @Test
    public void openConversationComposeAndSend() throws Exception {
        String bobToken = TestSupport.otherUser(server, "2015550124", "Bob");
        TestSupport.signIn(server, "2015550123");
        String picture = "http://127.0.0.1:" + server.port() + "/img/3366cc/320x240.png";
        TestSupport.post(server, "/message/send", "token", bobToken, "country_code", "1", "phone", "2015550123",
                "message", "{\"text\":\"Look at this sunny beach\",\"item\":{\"link\":\"" + picture + "\",\"image\":{\"thumbnailLink\":\"" + picture
                        + "\",\"width\":320,\"height\":240}},\"textFrame\":{\"x\":0,\"y\":0.3,\"width\":1,\"height\":0.4}}");

        start();
        ListView list = TestSupport.find(activity.getWindow().getDecorView(), ListView.class, v -> true);
        TestSupport.idleUntil(() -> TestSupport.find(list, ConversationListItemView.class, row -> true) != null);
        ConversationListItemView conversation = TestSupport.find(list, ConversationListItemView.class, row -> true);
        clickRow(conversation);

        // The received row shows the caption and the picture from the server.
        Fragment top = top();
        assertTrue(top instanceof ConversationFragment);
        TestSupport.idleUntil(() -> {
            MessageListItemView row = TestSupport.find(top.getView(), MessageListItemView.class, r -> true);
            return row != null && row.imageView.getDrawable() instanceof BitmapDrawable;
        });
        MessageListItemView received = TestSupport.find(top.getView(), MessageListItemView.class, r -> true);
        assertEquals("Look at this sunny beach", received.messageLabel.getText().toString());
        Bitmap bitmap = ((BitmapDrawable) received.imageView.getDrawable()).getBitmap();
        assertEquals(320, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());
        assertCaptionShowsWhole(received);

        // Tap the compose bar and type; after the debounce the pager shows the server's pictures.
        TestSupport.find(top.getView(), ComposeBar.class, bar -> bar.overlaidButton.getVisibility() == View.VISIBLE).overlaidButton.performClick();
        ComposeBar composeBar = TestSupport.find(top.getView(), ComposeBar.class, bar -> bar.overlaidButton.getVisibility() != View.VISIBLE);
        // A '#' typed straight after a word, with a hashtag already set, starts a new one.
        for (char c : "#sun beach#".toCharArray()) {
            composeBar.editText.append(String.valueOf(c));
        }
        assertEquals("#sun beach #", composeBar.editText.getText().toString());
        composeBar.editText.setText("happy cats eat on a sunny beach #lunch");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        JSONArray found = new JSONArray(TestSupport.post(server, "/get-pics", "token", bobToken, "message", "happy cats eat on a sunny beach #lunch"));
        // The conversation adds its compose fragment first, then the message list.
        ComposeFragment compose = (ComposeFragment) top.getChildFragmentManager().getFragments().get(0);
        ImagePageViewFragment pager = compose.imagePageViewFragment;
        // A blank page comes first, then the light results, then the rest of the full ones.
        TestSupport.idleUntil(() -> pager.getImageProvider().count() == found.length() + 1 && pager.currentImage() != null);
        // Frames run while the pager scrolls to the first result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(found.getJSONObject(0).getString("link"), pager.imageInfoForCurrentImage().imageUrl);
        assertTrue(TestSupport.find(pager.viewPager, ImageView.class, v -> v.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) v.getDrawable()).getBitmap() == pager.currentImage()) != null);
        MemeTextView caption = TestSupport.find(top.getView(), MemeTextView.class, v -> true);
        assertEquals("happy cats eat on a sunny beach", caption.getText().toString());

        // Send stores and shows the message, the server takes it, and Bob receives it.
        compose.composeBar.sendButton.performClick();
        TestSupport.idleUntil(() -> sentRow(top) != null && sentRow(top).leftButton.getVisibility() == View.VISIBLE);
        MessageListItemView sent = sentRow(top);
        assertEquals(View.INVISIBLE, sent.leftProgressBar.getVisibility());
        assertEquals(R.drawable.ic_action_overflow, shadowOf(sent.leftButton.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertCaptionShowsWhole(sent);
        JSONArray inbox = new JSONArray(TestSupport.post(server, "/message/receive", "token", bobToken));
        JSONObject message = inbox.getJSONObject(inbox.length() - 1);
        assertEquals("happy cats eat on a sunny beach", message.getString("text"));
        assertEquals(found.getJSONObject(0).getString("link"), message.getJSONObject("item").getString("link"));
        JSONObject frame = message.getJSONObject("textFrame");
        // Fractions of the picture: the 5% inset across, and centred down it.
        assertEquals(0.05, frame.getDouble("x"), 0.01);
        assertEquals(0.9, frame.getDouble("width"), 0.01);
        assertEquals(0.5, frame.getDouble("y") + frame.getDouble("height") / 2, 0.02);
        assertTrue(frame.getDouble("height") > 0);

        // Composing again, a drag down the screen ends it and brings back the bar over the list.
        ComposeBar overlaid = TestSupport.find(top.getView(), ComposeBar.class, bar -> bar.overlaidButton.getVisibility() == View.VISIBLE);
        overlaid.overlaidButton.performClick();
        View root = top.getView();
        // The frames, drawn here, run the scroll down to the compose screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(canvas);
        }
        assertEquals(View.INVISIBLE, overlaid.getVisibility());
        for (int i = 0; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, root.getWidth() / 2, root.getHeight() * (0.2f + i * 0.07f), 0));
        }
        assertEquals(View.VISIBLE, overlaid.getVisibility());
    }

    /** The row's picture is as wide as the list, like the compose screen's, and every line of the caption fits its label. */
    private static void assertCaptionShowsWhole(MessageListItemView row) {
        assertEquals(row.getWidth(), row.imageView.getWidth());
        assertTrue(row.messageLabel.getLayout().getHeight() <= row.messageLabel.getHeight());
    }

    private static MessageListItemView sentRow(Fragment conversation) {
        return TestSupport.find(conversation.getView(), MessageListItemView.class, row -> !row.isOtherPartyView
                && "happy cats eat on a sunny beach".contentEquals(row.messageLabel.getText()));
    }
}
