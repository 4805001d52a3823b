/*
 * Shows a live show's message history, fetched from the server in pages of 20 and shared with
 * LiveShowChatAdapter through its public messages list and lastMsgTimestamp. Each page is put in
 * front of the messages already held. The timestamp of the page's first entry becomes the cursor
 * for the next request. The first load scrolls to the newest message, and each pull on the swipe
 * layout loads an earlier page.
 */
package com.cyveren.ss_android;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyveren.ss_android.adapter.LiveShowChatAdapter;
import com.cyveren.ss_android.applib.model.MyAsyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat of the show in the "json" extra. Messages come a page at a time, older than the oldest
 * one shown; pulling down loads the page before.
 */
public class LiveShowChatActivity extends BaseActivity {

    public JSONObject json;
    /** The url of the voice clip playing, set by VoicePlayClickListener. */
    public String playMsgId;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LiveShowChatAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_show_chat);
        listView = (ListView) findViewById(R.id.list);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        try {
            json = new JSONObject(getIntent().getStringExtra("json"));
            txTitle.setText(json.getString("title"));
            // The adapter gets the show's group id and the host's global id. A show JSON missing
            // title, hx_group_id, host.global_id or currency closes the screen before the list is
            // set up.
            adapter = new LiveShowChatAdapter(this, json.getString("hx_group_id"), json.getJSONObject("host").getString("global_id"));
            adapter.currency = json.getString("currency");
        } catch (JSONException e) {
            finish();
            return;
        }
        listView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOlderMessages(false);
            }
        });
        // The first request sends whatever lastMsgTimestamp the adapter starts with.
        loadOlderMessages(true);
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * The first page scrolls to the latest message; a page pulled in later keeps the reader at the
     * message that was on top.
     */
    void loadOlderMessages(final boolean first) {
        RequestParams rp = new RequestParams();
        rp.put("show_id", json.optInt("id"));
        // The cursor taken from the previous page's first entry; limit 20 sets the page size.
        rp.put("timestamp", adapter.lastMsgTimestamp);
        rp.put("limit", 20);
        new MyAsyncHttpClient().get("https://app.storefront.example/api/v3/shopping_shows/messages.json", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // The spinner stops on every reply, including an empty one, so a pull with nothing
                // older simply ends.
                swipeRefreshLayout.setRefreshing(false);
                List<JSONObject> page = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    page.add(response.optJSONObject(i));
                }
                if (page.isEmpty()) {
                    return;
                }
                // The page goes in front of the held messages, and its entry 0 becomes the next
                // cursor, so entry 0 is taken as the oldest of the page.
                adapter.messages.addAll(0, page);
                adapter.lastMsgTimestamp = page.get(0).optString("TimeStamp");
                if (first) {
                    adapter.refreshSelectLast();
                } else {
                    // Seeking by the page size lands on the message that was on top before the
                    // insert: after 20 are added, the old top sits at index 20.
                    adapter.refreshSeekTo(page.size());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
